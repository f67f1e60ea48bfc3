package eu.dalbetix.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import eu.dalbetix.sdk.internal.R;

public class ITApiError {

    private ITApiError() {
    }

    /**
     * A message for the user: a connectivity message for a negative code (no response), a fixed
     * message for 400, 401, 403, 404, 409 and 5xx, otherwise the given message, or a generic one
     * when it is empty. Never null.
     */
    public static String getHumanReadableMessage(Context context, int httpCode, String message) {
        if (httpCode < 0) {
            return context.getString(R.string.itp_error_network);
        }
        switch (httpCode) {
            case 400:
                return context.getString(R.string.itp_error_bad_request);
            case 401:
                return context.getString(R.string.itp_error_unauthorized);
            case 403:
                return context.getString(R.string.itp_error_forbidden);
            case 404:
                return context.getString(R.string.itp_error_not_found);
            case 409:
                return context.getString(R.string.itp_error_conflict);
            default:
                if (httpCode >= 500 && httpCode < 600) {
                    return context.getString(R.string.itp_error_server);
                }
                if (TextUtils.isEmpty(message)) {
                    return context.getString(R.string.itp_error_generic);
                }
                return message;
        }
    }
}

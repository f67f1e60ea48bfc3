package eu.dalbetix.sdk.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

/**
 * Stores the GCM token accepted by the API, in the SharedPreferences "ITPGcm". Static helper; not
 * instantiable.
 */
public final class ITPGcmHelper {

    private static final String PREFS_NAME = "ITPGcm";
    private static final String PREF_GCM_TOKEN = "gcm_token";

    private ITPGcmHelper() {
    }

    /**
     * @return the stored token, or null when none is stored
     */
    @Nullable
    public static String getGcmToken(Context context) {
        return getPreferences(context).getString(PREF_GCM_TOKEN, null);
    }

    public static void saveGcmToken(Context context, String token) {
        getPreferences(context).edit().putString(PREF_GCM_TOKEN, token).apply();
    }

    public static void clearGcmToken(Context context) {
        getPreferences(context).edit().remove(PREF_GCM_TOKEN).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

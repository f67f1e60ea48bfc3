package eu.dalbetix.sdk.api.internal;

import eu.dalbetix.sdk.api.ITApiCallback;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Passes a Retrofit result on to an ITApiCallback: a 2xx response gives onSuccess with the body,
 * an HTTP error gives onFailure with the code, the status message and the raw error body, and no
 * response gives onFailure with code -1. A null callback ignores the result.
 */
public class ProxyCallback<T> implements Callback<T> {

    public static final int NO_RESPONSE = -1;

    private final ITApiCallback<T> mCallback;

    public ProxyCallback(ITApiCallback<T> callback) {
        mCallback = callback;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            if (mCallback != null) {
                mCallback.onSuccess(response.body());
            }
        } else {
            String errorBody = "";
            ResponseBody body = response.errorBody();
            if (body != null) {
                try {
                    errorBody = body.string();
                } catch (IOException e) {
                    errorBody = "";
                } finally {
                    body.close();
                }
            }
            if (mCallback != null) {
                String message = response.message();
                mCallback.onFailure(response.code(), message != null ? message : "",
                        errorBody != null ? errorBody : "");
            }
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (mCallback != null) {
            String message = t != null ? t.getMessage() : null;
            mCallback.onFailure(NO_RESPONSE, message != null ? message : "", "");
        }
    }
}

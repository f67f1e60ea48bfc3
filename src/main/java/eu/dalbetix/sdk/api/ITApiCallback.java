package eu.dalbetix.sdk.api;

import android.support.annotation.NonNull;

/**
 * Result of an API call, delivered on the main thread.
 */
public interface ITApiCallback<T> {

    /**
     * A 2xx response. The result is null when the response has no body (Void, 204).
     */
    void onSuccess(T result);

    /**
     * A negative httpCode means that no HTTP response came back (network error); message is then
     * the error's message and errorBody is empty. Otherwise message is the HTTP status message and
     * errorBody the raw response body. Neither string is null.
     */
    void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody);
}

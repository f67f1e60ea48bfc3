/*
 * Tokens live in SharedPreferences and are renewed by posting a grant to the token endpoint.
 * refreshToken, or a subclass with its own grant, builds the grant parameters and hands them to
 * requestToken, which adds the client credentials from ITPConfig and posts through one shared
 * OkHttpClient. A usable response is stored by saveTokens before postSuccess runs, and every error
 * path goes through postFailure. Both post helpers hand the result to the main looper, because
 * OkHttp reports results on its own background thread.
 */
package eu.dalbetix.sdk.auth.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import eu.dalbetix.sdk.internal.ITPConfig;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds the OAuth tokens of the signed-in user in the SharedPreferences file "Oauth" and renews
 * them at the token endpoint (POST oauth/token, form-urlencoded, with the client id and secret of
 * the config). Callbacks run on the main thread.
 */
public class Oauth {

    /**
     * Used wherever no HTTP status exists: a missing refresh token, an unusable base URL, a
     * network error or a body that could not be read.
     */
    public static final int NO_RESPONSE = -1;

    /**
     * The key constants are protected so that subclasses can read the same file; ITPOauth reads
     * KEY_USERNAME this way.
     */
    protected static final String PREFS_NAME = "Oauth";
    protected static final String KEY_ACCESS_TOKEN = "access_token";
    protected static final String KEY_REFRESH_TOKEN = "refresh_token";
    protected static final String KEY_EXPIRES_AT = "expires_at";
    protected static final String KEY_USERNAME = "username";

    private static final String CONFIG_API_BASE_URL = "api_base_url";
    private static final String CONFIG_CLIENT_ID = "oauth_client_id";
    private static final String CONFIG_CLIENT_SECRET = "oauth_client_secret";
    /**
     * The path is relative, so it resolves against the last directory of the base URL: a base
     * ending in "/api/" gives "/api/oauth/token", while "/api" without the trailing slash gives
     * "/oauth/token".
     */
    private static final String TOKEN_PATH = "oauth/token";

    private static Oauth sInstance;
    private static OkHttpClient sHttpClient;

    protected final Context mContext;

    public interface Callback {
        void onSuccess(Info tokenInfo);

        /**
         * responseCode is the HTTP code (400 for wrong credentials or refresh token), or -1 when
         * no response came back; errorBody is then the error's message.
         */
        void onFailure(int responseCode, String errorBody);
    }

    /**
     * The token response. expiresAt (ms) is computed from expires_in when it is received.
     */
    public static class Info {
        @SerializedName("access_token")
        public String accessToken;
        @SerializedName("refresh_token")
        public String refreshToken;
        @SerializedName("expires_in")
        public long expiresIn;
        @SerializedName("token_type")
        public String tokenType;
        public transient long expiresAt;
    }

    protected Oauth(Context context) {
        // The application context is kept when there is one, so the instance does not hold on to
        // an activity; isFor applies the same fallback, so the two stay comparable.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * One instance per application (a new application, as in tests, gets a new instance).
     */
    public static synchronized Oauth getInstance(Context context) {
        if (sInstance == null || !sInstance.isFor(context)) {
            sInstance = new Oauth(context);
        }
        return sInstance;
    }

    protected boolean isFor(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // This is an identity comparison, so only the very same application object counts as a
        // match.
        return mContext == appContext;
    }

    /**
     * True when an access token is stored and has not expired.
     */
    public boolean hasValidAccessToken() {
        // The default of 0 makes a missing expiry count as expired, so a token stored without
        // KEY_EXPIRES_AT is never valid.
        return !TextUtils.isEmpty(getAccessToken())
                && System.currentTimeMillis() < getPreferences().getLong(KEY_EXPIRES_AT, 0);
    }

    public String getAccessToken() {
        return getPreferences().getString(KEY_ACCESS_TOKEN, null);
    }

    public String getRefreshToken() {
        return getPreferences().getString(KEY_REFRESH_TOKEN, null);
    }

    /**
     * Gets new tokens with the stored refresh token.
     */
    public void refreshToken(Callback callback) {
        String refreshToken = getRefreshToken();
        if (TextUtils.isEmpty(refreshToken)) {
            // The failure still arrives on the main thread, even though no request is made.
            postFailure(callback, NO_RESPONSE, "No refresh token");
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        // The username is null, so the stored username is left unchanged.
        requestToken(params, null, callback);
    }

    protected SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Posts the grant with the client credentials added. On success the tokens are stored, with
     * the username when it is not null, before the callback runs.
     */
    protected void requestToken(Map<String, String> grantParams, final String username,
                                final Callback callback) {
        ITPConfig config = ITPConfig.get(mContext);
        // A missing key gives "", for which HttpUrl.parse returns null; this is also the case when
        // the application is not an ITPApp and the config is empty.
        HttpUrl baseUrl = HttpUrl.parse(config.getString(CONFIG_API_BASE_URL, ""));
        HttpUrl tokenUrl = baseUrl != null ? baseUrl.resolve(TOKEN_PATH) : null;
        if (tokenUrl == null) {
            postFailure(callback, NO_RESPONSE, "No valid " + CONFIG_API_BASE_URL + " in the config");
            return;
        }

        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : grantParams.entrySet()) {
            // A null value, such as a null password, is sent as an empty field rather than being
            // left out.
            form.add(param.getKey(), param.getValue() != null ? param.getValue() : "");
        }
        // The client credentials follow the grant fields, which keep their insertion order because
        // callers pass a LinkedHashMap.
        form.add("client_id", config.getString(CONFIG_CLIENT_ID, ""));
        form.add("client_secret", config.getString(CONFIG_CLIENT_SECRET, ""));
        Request request = new Request.Builder().url(tokenUrl).post(form.build()).build();

        getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(callback, NO_RESPONSE, e.getMessage() != null ? e.getMessage() : "");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is read in full before the finally block closes the response, so it
                // stays usable for the checks below.
                String body = "";
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        body = responseBody.string();
                    }
                } catch (IOException e) {
                    postFailure(callback, NO_RESPONSE, e.getMessage() != null ? e.getMessage() : "");
                    return;
                } finally {
                    response.close();
                }

                if (!response.isSuccessful()) {
                    // An HTTP error passes on its status and raw body, for example 400 for a wrong
                    // or expired refresh token.
                    postFailure(callback, response.code(), body);
                    return;
                }

                Info info = null;
                try {
                    // Malformed JSON throws JsonParseException, while an empty body gives null;
                    // both end in the check below.
                    info = new Gson().fromJson(body, Info.class);
                } catch (JsonParseException e) {
                    // handled below as an unusable response
                }
                // A 2xx response without an access token is still a failure, reported with its
                // real code, for example 200.
                if (info == null || TextUtils.isEmpty(info.accessToken)) {
                    postFailure(callback, response.code(), body);
                    return;
                }
                // The tokens are saved before the callback is posted, so getAccessToken already
                // returns the new token inside onSuccess.
                saveTokens(info, username);
                postSuccess(callback, info);
            }
        });
    }

    /**
     * A response without a refresh token keeps the stored one.
     */
    private void saveTokens(Info info, String username) {
        // expires_in is in seconds: 3600 gives now + 3,600,000 ms, and a missing expires_in gives
        // 0, which makes the token expire at once.
        info.expiresAt = System.currentTimeMillis() + info.expiresIn * DateUtils.SECOND_IN_MILLIS;
        SharedPreferences.Editor editor = getPreferences().edit()
                .putString(KEY_ACCESS_TOKEN, info.accessToken)
                .putLong(KEY_EXPIRES_AT, info.expiresAt);
        if (!TextUtils.isEmpty(info.refreshToken)) {
            editor.putString(KEY_REFRESH_TOKEN, info.refreshToken);
        }
        if (username != null) {
            editor.putString(KEY_USERNAME, username);
        }
        // commit writes synchronously; this runs on OkHttp's thread, so the main thread is not
        // blocked and the values are on disk before postSuccess.
        editor.commit();
    }

    private void postSuccess(final Callback callback, final Info info) {
        // A null callback drops the result, but the tokens have already been saved.
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(info);
                }
            });
        }
    }

    private void postFailure(final Callback callback, final int responseCode, final String errorBody) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(responseCode, errorBody);
                }
            });
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one client, which every instance
     * then shares.
     */
    private static synchronized OkHttpClient getHttpClient() {
        if (sHttpClient == null) {
            sHttpClient = new OkHttpClient();
        }
        return sHttpClient;
    }
}

package eu.dalbetix.sdk.internal.auth;

import android.content.Context;

import eu.dalbetix.sdk.auth.internal.Oauth;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Oauth with the password grant, which also remembers the signed-in username.
 */
public class ITPOauth extends Oauth {

    private static ITPOauth sInstance;

    protected ITPOauth(Context context) {
        super(context);
    }

    public static synchronized ITPOauth getInstance(Context context) {
        if (sInstance == null || !sInstance.isFor(context)) {
            sInstance = new ITPOauth(context);
        }
        return sInstance;
    }

    /**
     * Signs in with a username and password. On success the tokens and the username are stored;
     * wrong credentials give onFailure with 400.
     */
    public void requestToken(String username, String password, Oauth.Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        requestToken(params, username, callback);
    }

    /**
     * The username of the last successful sign-in, or an empty string when nobody signed in.
     */
    public String getCurrentUser() {
        return getPreferences().getString(KEY_USERNAME, "");
    }
}

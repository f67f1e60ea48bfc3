package eu.dalbetix.sdk.api;

import android.content.Context;

import eu.dalbetix.sdk.api.internal.ProxyCallback;
import eu.dalbetix.sdk.model.ITUser;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;

/**
 * The signed-in user.
 */
public class ITUserApi {

    private final Service mService;

    public ITUserApi(Context context) {
        mService = ITRetrofitUtils.getRetrofitInstance(context).create(Service.class);
    }

    public void getCurrentUser(ITApiCallback<ITUser> callback) {
        mService.getCurrentUser().enqueue(new ProxyCallback<>(callback));
    }

    /**
     * The server takes first name, last name, phone, mobile and email from the sent user and
     * returns the updated user.
     */
    public void updateCurrentUser(ITUser user, ITApiCallback<ITUser> callback) {
        mService.updateCurrentUser(user).enqueue(new ProxyCallback<>(callback));
    }

    private interface Service {
        @GET("v1/users/me")
        Call<ITUser> getCurrentUser();

        @PUT("v1/users/me")
        Call<ITUser> updateCurrentUser(@Body ITUser user);
    }
}

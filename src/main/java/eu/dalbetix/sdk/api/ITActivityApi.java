/*
 * Fetches the activity list from v1/activities without blocking. The constructor builds the
 * service once from the shared Retrofit instance, and ProxyCallback passes the parsed result to
 * the caller's callback.
 */
package eu.dalbetix.sdk.api;

import android.content.Context;

import eu.dalbetix.sdk.api.internal.ProxyCallback;
import eu.dalbetix.sdk.model.ITActivityList;

import retrofit2.Call;
import retrofit2.http.GET;

public class ITActivityApi {

    private final Service mService;

    public ITActivityApi(Context context) {
        mService = ITRetrofitUtils.getRetrofitInstance(context).create(Service.class);
    }

    public void get(ITApiCallback<ITActivityList> callback) {
        mService.get().enqueue(new ProxyCallback<>(callback));
    }

    private interface Service {
        @GET("v1/activities")
        Call<ITActivityList> get();
    }
}

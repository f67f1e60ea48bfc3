/*
 * Lists the available device types from dm/v1/device-types, resolved against the same API base URL
 * as the other calls. The constructor builds the service once from the shared Retrofit instance,
 * and ProxyCallback passes the result to the caller.
 */
package eu.dalbetix.sdk.api;

import android.content.Context;

import eu.dalbetix.sdk.api.internal.ProxyCallback;
import eu.dalbetix.sdk.model.ITDeviceType;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Device endpoints of the SDK. Apps extend it with their own device calls.
 */
public class ITDeviceApi {

    private final DeviceTypeService mDeviceTypeService;

    public ITDeviceApi(Context context) {
        mDeviceTypeService = ITRetrofitUtils.getRetrofitInstance(context).create(DeviceTypeService.class);
    }

    public void getTypes(ITApiCallback<List<ITDeviceType>> callback) {
        mDeviceTypeService.getTypes().enqueue(new ProxyCallback<>(callback));
    }

    private interface DeviceTypeService {
        @GET("dm/v1/device-types")
        Call<List<ITDeviceType>> getTypes();
    }
}

/*
 * Asynchronous client for the device-management and stock endpoints. Each public method enqueues
 * one Retrofit call on the private Service interface and hands the result to the caller's
 * ITApiCallback through a ProxyCallback. The constructor registers Device.Deserializer with
 * ITRetrofitUtils before it creates the service from the shared Retrofit instance. That
 * deserializer fills a device's address and status fields, which plain field mapping leaves empty.
 */
package eu.dalbetix.app.devices.data.api;

import android.content.Context;

import eu.dalbetix.app.devices.data.model.Device;
import eu.dalbetix.app.devices.data.model.DeviceEvent;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITDeviceApi;
import eu.dalbetix.sdk.api.ITRetrofitUtils;
import eu.dalbetix.sdk.api.internal.ProxyCallback;
import eu.dalbetix.sdk.model.ITTask;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class DeviceApi extends ITDeviceApi {
    /**
     * Created once in the constructor and used by every request method.
     */
    private Service mService;

    public DeviceApi(Context context) {
        super(context);

        ITRetrofitUtils.registerTypeAdapter(Device.class, new Device.Deserializer());

        mService = ITRetrofitUtils.getRetrofitInstance(context).create(Service.class);
    }

    public void search(String search, int limit, ITApiCallback<Device.DeviceList> callback) {
        mService.search(search, limit).enqueue(new ProxyCallback<>(callback));
    }

    public void get(String operationId, ITApiCallback<List<String>> callback) {
        mService.get(operationId).enqueue(new ProxyCallback<>(callback));
    }

    public void getEvents(String deviceId, ITApiCallback<DeviceEvent.DeviceEventList> callback) {
        mService.getEvents(deviceId).enqueue(new ProxyCallback<>(callback));
    }

    public void getLinkedDevices(String deviceId, ITApiCallback<Device.DeviceList> callback) {
        mService.getLinkedDevices(deviceId).enqueue(new ProxyCallback<>(callback));
    }

    public void getTask(String deviceId, ITApiCallback<ITTask> callback) {
        mService.getTask(deviceId).enqueue(new ProxyCallback<>(callback));
    }

    /**
     * A Void callback means a successful response carries no body, only the success signal.
     */
    public void assignToAfterSales(String deviceId, ITApiCallback<Void> callback) {
        mService.assignToAfterSales(new Service.DeviceBody(deviceId)).enqueue(new ProxyCallback<>(callback));
    }

    /**
     * This overload posts to v1/stock/{operationId}, while the one below posts to v1/stock; both
     * send the same single-field body.
     */
    public void assignToStock(String deviceId, String operationId, ITApiCallback<Void> callback) {
        mService.assignToStock(operationId, new Service.DeviceBody(deviceId)).enqueue(new ProxyCallback<>(callback));
    }

    public void assignToStock(String deviceId, ITApiCallback<Void> callback) {
        mService.assignToStock(new Service.DeviceBody(deviceId)).enqueue(new ProxyCallback<>(callback));
    }

    private interface Service {
        /**
         * The fixed columns[]=-_id query stays in the path, and Retrofit appends keyword and limit
         * after it; for example, search("abc", 20) requests
         * dm/v1/devices/search?columns[]=-_id&keyword=abc&limit=20.
         */
        @GET("dm/v1/devices/search?columns[]=-_id")
        Call<Device.DeviceList> search(@Query("keyword") String search, @Query("limit") int limit);

        /**
         * Fetches the list of strings held under one stock operation id.
         */
        @GET("v1/stock/{operationId}")
        Call<List<String>> get(@Path("operationId") String operationId);

        @GET("dm/v1/devices/{id}/events")
        Call<DeviceEvent.DeviceEventList> getEvents(@Path("id") String deviceId);

        @GET("dm/v1/devices/{id}/linked")
        Call<Device.DeviceList> getLinkedDevices(@Path("id") String deviceId);

        @GET("dm/v1/devices/{id}/task")
        Call<ITTask> getTask(@Path("id") String deviceId);

        @POST("v1/stock/aftersales")
        Call<Void> assignToAfterSales(@Body DeviceBody deviceBody);

        @POST("v1/stock")
        Call<Void> assignToStock(@Body DeviceBody deviceBody);

        @POST("v1/stock/{operationId}")
        Call<Void> assignToStock(@Path("operationId") String operationId, @Body DeviceBody deviceBody);

        /**
         * The field name deviceId becomes the JSON key of the request body, so renaming it changes
         * what the server receives.
         */
        class DeviceBody {
            String deviceId;

            DeviceBody(String deviceId) {
                this.deviceId = deviceId;
            }
        }
    }
}

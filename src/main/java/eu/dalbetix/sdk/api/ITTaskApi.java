/*
 * Reads tasks, task templates, operations and the parts of a task with plain GETs, and saves one
 * action at a time with a PUT. Each read maps one-to-one onto a Service method and returns parsed
 * models through ProxyCallback. updateAction builds its JSON by hand: the toJson overloads walk
 * the action, payload, bindings, settings and repeaters into the server's field names, and the
 * text is sent as a RequestBody that skips the Gson converter.
 */
package eu.dalbetix.sdk.api;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import eu.dalbetix.sdk.api.internal.ProxyCallback;
import eu.dalbetix.sdk.model.ITAction;
import eu.dalbetix.sdk.model.ITOperationList;
import eu.dalbetix.sdk.model.ITPart;
import eu.dalbetix.sdk.model.ITTask;
import eu.dalbetix.sdk.model.ITTaskTemplate;

import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Tasks, their templates, operations and parts.
 */
public class ITTaskApi {

    /**
     * RequestBody.create encodes the string in the charset named here, so the JSON text goes out
     * as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    private final Service mService;

    public ITTaskApi(Context context) {
        mService = ITRetrofitUtils.getRetrofitInstance(context).create(Service.class);
    }

    public void getOperations(ITApiCallback<ITOperationList> callback) {
        mService.getOperations().enqueue(new ProxyCallback<>(callback));
    }

    public void getTemplates(ITApiCallback<List<ITTaskTemplate>> callback) {
        mService.getTemplates().enqueue(new ProxyCallback<>(callback));
    }

    public void getTask(String taskId, ITApiCallback<ITTask> callback) {
        mService.getTask(taskId).enqueue(new ProxyCallback<>(callback));
    }

    public void getParts(String taskId, ITApiCallback<List<ITPart>> callback) {
        mService.getParts(taskId).enqueue(new ProxyCallback<>(callback));
    }

    /**
     * Saves one action of the task. On a 409 the error body holds the reason code
     * (TASKS_DEVICE_ALREADY_INSTALLED or TASKS_DEVICE_NOT_PROVISIONED).
     */
    public void updateAction(String taskId, ITAction action, ITApiCallback<Void> callback) {
        // Sent as a ready-made body so that empty settings stay as explicit nulls.
        RequestBody body = RequestBody.create(JSON, toJson(action).toString());
        mService.updateAction(taskId, body).enqueue(new ProxyCallback<>(callback));
    }

    /**
     * The server shape of an action: the zero-based index is sent as the one-based "order", and
     * the payload maps as "bindings", "usageAddresses" and "params".
     */
    private static JsonObject toJson(ITAction action) {
        JsonObject json = new JsonObject();
        // The zero-based index becomes the one-based order, so index 0 is sent as order 1.
        json.addProperty("order", action.index + 1);
        json.addProperty("templateId", action.templateId);
        json.addProperty("automatic", action.automatic);
        // A null error or comment stays in the body as an explicit null, because
        // JsonObject.toString writes nulls.
        json.addProperty("error", action.error);
        json.addProperty("comment", action.comment);
        json.addProperty("finished", action.finished);
        // Without a payload the key is left out entirely, not sent as null.
        if (action.payload != null) {
            json.add("payload", toJson(action.payload));
        }
        return json;
    }

    private static JsonObject toJson(ITAction.Payload payload) {
        JsonObject json = new JsonObject();
        json.addProperty("deviceId", payload.deviceId);
        json.addProperty("floor", payload.floor);
        json.addProperty("installRoom", payload.installRoom);
        json.addProperty("assetId", payload.assetId);
        // Each optional part of the payload is added only when present, so a missing map or list
        // is absent from the JSON rather than null or empty.
        if (payload.deviceBindings != null) {
            json.add("bindings", toJson(payload.deviceBindings));
        }
        if (payload.usageRooms != null) {
            json.add("usageAddresses", toJson(payload.usageRooms));
        }
        if (payload.settings != null) {
            JsonObject params = new JsonObject();
            // The params object nests two maps, output name to setting name to value; e.g.
            // {"out1": {"min": 18.0, "max": null}}.
            for (Map.Entry<String, ITAction.Payload.Settings> output : payload.settings.entrySet()) {
                JsonObject settings = new JsonObject();
                // An output whose settings or entries are null is still sent, as an empty object.
                if (output.getValue() != null && output.getValue().entries != null) {
                    for (Map.Entry<String, Double> entry : output.getValue().entries.entrySet()) {
                        Double value = entry.getValue();
                        // An empty setting (null or NaN) is sent as null.
                        JsonElement jsonValue = value == null || value.isNaN() || value.isInfinite()
                                ? JsonNull.INSTANCE : new JsonPrimitive(value);
                        settings.add(entry.getKey(), jsonValue);
                    }
                }
                params.add(output.getKey(), settings);
            }
            json.add("params", params);
        }
        if (payload.repeaters != null) {
            JsonArray repeaters = new JsonArray();
            // Only id and floor are sent for each repeater, in list order.
            for (ITAction.Payload.Repeater repeater : payload.repeaters) {
                JsonObject jsonRepeater = new JsonObject();
                jsonRepeater.addProperty("id", repeater.id);
                jsonRepeater.addProperty("floor", repeater.floor);
                repeaters.add(jsonRepeater);
            }
            json.add("repeaters", repeaters);
        }
        return json;
    }

    /**
     * Entries are copied as string properties in the map's iteration order, and a null value is
     * sent as JSON null.
     */
    private static JsonObject toJson(Map<String, String> map) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.addProperty(entry.getKey(), entry.getValue());
        }
        return json;
    }

    private interface Service {
        @GET("v1/operations")
        Call<ITOperationList> getOperations();

        @GET("v1/task-templates")
        Call<List<ITTaskTemplate>> getTemplates();

        @GET("v1/tasks/{taskId}")
        Call<ITTask> getTask(@Path("taskId") String taskId);

        @GET("v1/tasks/{taskId}/parts")
        Call<List<ITPart>> getParts(@Path("taskId") String taskId);

        /**
         * A raw RequestBody bypasses the Gson converter for this call only.
         */
        @PUT("v1/tasks/{taskId}/actions")
        Call<Void> updateAction(@Path("taskId") String taskId, @Body RequestBody action);
    }
}

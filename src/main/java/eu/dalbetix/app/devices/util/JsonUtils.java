/*
 * Builds one shared Gson that turns ITTask and ITAction objects into the JSON shape this app
 * sends, while the inherited SDK deserializers handle the reverse. Each adapter serializes its
 * object reflectively with a fresh inner Gson, then adds or replaces members on the result. That
 * inner Gson registers adapters only for nested types, such as actions and locations inside a task
 * or the payload inside an action. It has none for the type being serialized, so it does not call
 * back into the same adapter. Every Gson built here writes nulls and special doubles such as NaN.
 */
package eu.dalbetix.app.devices.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import eu.dalbetix.sdk.model.ITAction;
import eu.dalbetix.sdk.model.ITLocation;
import eu.dalbetix.sdk.model.ITTask;

import java.lang.reflect.Type;
import java.util.Map;

public class JsonUtils {
    private static Gson sGson;

    /**
     * Created on first use and reused afterwards. Only the task and action adapters are registered
     * here; the location and payload adapters take effect through the inner Gson instances.
     */
    public static Gson getGson() {
        if (sGson == null) {
            sGson = new GsonBuilder()
                    .registerTypeAdapter(ITTask.class, new ITTaskAdapter())
                    .registerTypeAdapter(ITAction.class, new ITActionAdapter())
                    .serializeNulls()
                    .serializeSpecialFloatingPointValues()
                    .create();
        }

        return sGson;
    }

    private static class ITLocationAdapter extends ITLocation.Deserializer
            implements JsonSerializer<ITLocation> {
        @Override
        public JsonElement serialize(ITLocation src, Type typeOfSrc, JsonSerializationContext context) {
            Gson gson = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();
            // addProperty replaces any member of the same name that reflection produced, so lat
            // and lng appear under these keys with the raw field values.
            JsonObject json = gson.toJsonTree(src).getAsJsonObject();
            json.addProperty("lat", src.lat);
            json.addProperty("lng", src.lng);
            return json;
        }
    }

    private static class ITActionPayloadAdapter extends ITAction.Payload.Deserializer
            implements JsonSerializer<ITAction.Payload> {
        @Override
        public JsonElement serialize(ITAction.Payload src, Type typeOfSrc, JsonSerializationContext context) {
            Gson gson = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();
            JsonObject json = gson.toJsonTree(src).getAsJsonObject();
            // Each map is written under its own key only when it is non-null; a null map adds
            // nothing here.
            if (src.deviceBindings != null) { json.add("bindings", getJsonBindings(src)); }
            if (src.usageRooms != null) { json.add("usageAddresses", getJsonUsageAddresses(src)); }
            if (src.settings != null) { json.add("params", getJsonParams(src)); }
            return json;
        }

        private JsonElement getJsonBindings(@NonNull ITAction.Payload src) {
            JsonObject json = new JsonObject();
            if (src.deviceBindings != null) {
                for (Map.Entry<String, String> binding : src.deviceBindings.entrySet()) {
                    json.addProperty(binding.getKey(), binding.getValue());
                }
            }
            return json;
        }

        private JsonElement getJsonUsageAddresses(@NonNull ITAction.Payload src) {
            JsonObject json = new JsonObject();
            if (src.usageRooms != null) {
                for (Map.Entry<String, String> usageRoom : src.usageRooms.entrySet()) {
                    json.addProperty(usageRoom.getKey(), usageRoom.getValue());
                }
            }
            return json;
        }

        private JsonElement getJsonParams(@NonNull ITAction.Payload src) {
            JsonObject json = new JsonObject();
            if (src.settings != null) {
                // Produces one nested object per output key. A settings entry "out1" whose entries
                // hold gain 2.0 becomes params {"out1": {"gain": 2.0}}.
                for (Map.Entry<String, ITAction.Payload.Settings> outputSettings : src.settings.entrySet()) {
                    JsonObject jsonSetting = new JsonObject();
                    for (Map.Entry<String, Double> setting : outputSettings.getValue().entries.entrySet()) {
                        jsonSetting.addProperty(setting.getKey(), setting.getValue());
                    }
                    json.add(outputSettings.getKey(), jsonSetting);
                }
            }
            return json;
        }
    }

    private static class ITActionAdapter extends ITAction.Deserializer
            implements JsonSerializer<ITAction> {
        @Override
        public JsonElement serialize(ITAction src, Type typeOfSrc, JsonSerializationContext context) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(ITAction.Payload.class, new ITActionPayloadAdapter())
                    .serializeNulls()
                    .serializeSpecialFloatingPointValues()
                    .create();
            JsonObject json = gson.toJsonTree(src).getAsJsonObject();
            // order is one-based: an action with index 0 is written with order 1.
            json.addProperty("order", src.index + 1);
            return json;
        }
    }

    private static class ITTaskAdapter extends ITTask.Deserializer
            implements JsonSerializer<ITTask> {
        @Override
        public JsonElement serialize(ITTask src, Type typeOfSrc, JsonSerializationContext context) {
            // The inner Gson reuses the action and location adapters, so actions and locations
            // nested in a task get the same custom output as when they are serialized alone.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(ITAction.class, new ITActionAdapter())
                    .registerTypeAdapter(ITLocation.class, new ITLocationAdapter())
                    .serializeNulls()
                    .serializeSpecialFloatingPointValues()
                    .create();
            JsonObject json = gson.toJsonTree(src).getAsJsonObject();
            // asset and infos regroup flat task fields into sub-objects. They are added after the
            // reflective tree is built, so they replace any members of the same name.
            json.add("asset", getJsonAsset(src, gson));
            json.add("infos", getJsonInfos(src));
            return json;
        }

        private JsonElement getJsonAsset(@NonNull ITTask src, Gson gson) {
            JsonObject json = new JsonObject();
            json.add("address", gson.toJsonTree(src.address));
            json.addProperty("assetId", src.assetId);
            json.add("assetType", gson.toJsonTree(src.assetType));
            // commonPart maps to one of two fixed strings: true gives commonPortion and false
            // gives privatePortion.
            json.addProperty("portion", src.commonPart ? "commonPortion" : "privatePortion");
            json.addProperty("door", src.door);
            json.addProperty("level", src.floor);
            // Keywords are joined with single spaces, so [a, b] gives "a b"; a null list becomes
            // an empty string, not JSON null.
            json.addProperty("keywords", src.keywords != null ? TextUtils.join(" ", src.keywords) : "");
            json.addProperty("siteId", src.siteId);
            json.addProperty("siteName", src.siteName);
            return json;
        }

        private JsonElement getJsonInfos(@NonNull ITTask src) {
            JsonObject json = new JsonObject();
            json.addProperty("comment", src.comment);
            // Without data, the three ids are written as empty strings, while activities is left
            // out altogether.
            json.addProperty("deviceType", src.data != null ? src.data.deviceType : "");
            json.addProperty("deviceId", src.data != null ? src.data.deviceId : "");
            json.addProperty("oldDeviceId", src.data != null ? src.data.oldDeviceId : "");
            if (src.data != null && src.data.activities != null) {
                json.add("activities", getJsonActivities(src));
            }
            return json;
        }

        private JsonElement getJsonActivities(@NonNull ITTask src) {
            JsonArray json = new JsonArray();
            if (src.data != null && src.data.activities != null) {
                for (String activity : src.data.activities) {
                    json.add(activity);
                }
            }
            return json;
        }
    }
}

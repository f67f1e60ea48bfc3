package eu.dalbetix.sdk.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lenient readers shared by the model deserializers: a missing, null or mistyped member gives the
 * default value instead of an error.
 */
final class ModelJson {
    /**
     * Plain Gson for the simple sub-objects; ITLocation gets its own deserializer. ITTask, ITAction
     * and ITAction.Payload carry their deserializers through @JsonAdapter.
     */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ITLocation.class, new ITLocation.Deserializer())
            .create();

    private ModelJson() {
    }

    static JsonObject getObject(JsonObject object, String name) {
        JsonElement element = object != null ? object.get(name) : null;
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    static String getString(JsonObject object, String name, String defaultValue) {
        JsonElement element = object != null ? object.get(name) : null;
        return asString(element, defaultValue);
    }

    static String asString(JsonElement element, String defaultValue) {
        if (element != null && element.isJsonPrimitive()) {
            return element.getAsString();
        }
        return defaultValue;
    }

    static int getInt(JsonObject object, String name, int defaultValue) {
        JsonElement element = object != null ? object.get(name) : null;
        if (element != null && element.isJsonPrimitive()) {
            try {
                return element.getAsInt();
            } catch (NumberFormatException e) {
                try {
                    return (int) element.getAsDouble();
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return defaultValue;
    }

    static boolean getBoolean(JsonObject object, String name, boolean defaultValue) {
        JsonElement element = object != null ? object.get(name) : null;
        if (element != null && element.isJsonPrimitive()) {
            return element.getAsJsonPrimitive().isBoolean()
                    ? element.getAsBoolean()
                    : Boolean.parseBoolean(element.getAsString());
        }
        return defaultValue;
    }

    /**
     * Reads {key: string} into a new ordered map (JSON null values stay null); null when the
     * member is missing or not an object.
     */
    static Map<String, String> getStringMap(JsonObject object, String name) {
        JsonObject mapObject = getObject(object, name);
        if (mapObject == null) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : mapObject.entrySet()) {
            map.put(entry.getKey(), asString(entry.getValue(), null));
        }
        return map;
    }
}

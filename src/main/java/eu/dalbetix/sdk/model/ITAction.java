package eu.dalbetix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One step of a task. JSON: {"order" (1-based), "templateId", "automatic", "error", "comment",
 * "finished", "payload"}. The plain fields are written by reflection; index is transient because
 * its JSON form is "order" = index + 1, which a serializer adds itself (see the app's JsonUtils).
 * Any Gson reads this shape through {@link Deserializer}.
 */
@JsonAdapter(ITAction.Deserializer.class)
public class ITAction implements Parcelable {
    public static final Parcelable.Creator<ITAction> CREATOR = new Parcelable.Creator<ITAction>() {
        @Override
        public ITAction createFromParcel(Parcel source) {
            return new ITAction(source);
        }

        @Override
        public ITAction[] newArray(int size) {
            return new ITAction[size];
        }
    };

    /**
     * Zero-based position in ITTask.actions (JSON "order" - 1).
     */
    public transient int index;
    /**
     * "install", "repeater", "removeRepeaters", "uninstall", "pairing", "unpairing",
     * "changeSIM", "validate", "settings", "diagnosis", "changeConfiguration".
     */
    public String templateId;
    public boolean automatic;
    public boolean error;
    public String comment;
    public boolean finished;
    /**
     * Never null after construction, deserializing or unparcelling.
     */
    public Payload payload = new Payload();

    public ITAction() {
    }

    protected ITAction(Parcel in) {
        this.index = in.readInt();
        this.templateId = in.readString();
        this.automatic = in.readByte() != 0;
        this.error = in.readByte() != 0;
        this.comment = in.readString();
        this.finished = in.readByte() != 0;
        this.payload = new Payload(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.index);
        dest.writeString(this.templateId);
        dest.writeByte(this.automatic ? (byte) 1 : (byte) 0);
        dest.writeByte(this.error ? (byte) 1 : (byte) 0);
        dest.writeString(this.comment);
        dest.writeByte(this.finished ? (byte) 1 : (byte) 0);
        (this.payload != null ? this.payload : new Payload()).writeToParcel(dest);
    }

    /**
     * Reads an action object. "order" (1-based) becomes index (0-based); without "order" the
     * index stays 0 (ITTask.Deserializer then uses the position in the list).
     */
    public static class Deserializer implements JsonDeserializer<ITAction> {
        public Deserializer() {
        }

        @Override
        public ITAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (json == null || !json.isJsonObject()) {
                throw new JsonSyntaxException("An action must be a JSON object: " + json);
            }
            JsonObject object = json.getAsJsonObject();
            ITAction action = new ITAction();
            action.index = ModelJson.getInt(object, "order", 1) - 1;
            action.templateId = ModelJson.getString(object, "templateId", null);
            action.automatic = ModelJson.getBoolean(object, "automatic", false);
            action.error = ModelJson.getBoolean(object, "error", false);
            action.comment = ModelJson.getString(object, "comment", null);
            action.finished = ModelJson.getBoolean(object, "finished", false);
            JsonObject payload = ModelJson.getObject(object, "payload");
            if (payload != null) {
                action.payload = ModelJson.GSON.fromJson(payload, Payload.class);
            }
            return action;
        }
    }

    /**
     * What the step recorded. JSON: {"deviceId", "floor", "installRoom", "assetId",
     * "repeaters": [{"id", "floor"}], "bindings": {output: activityId},
     * "usageAddresses": {output: roomTagKey}, "params": {output: {settingName: number|null}}}.
     * The three maps are transient: a serializer writes them under their JSON names (see the
     * app's JsonUtils), and {@link Deserializer} reads them back.
     */
    @JsonAdapter(Payload.Deserializer.class)
    public static class Payload {
        /**
         * The full id, brand prefix included.
         */
        public String deviceId;
        /**
         * A "level" tag key.
         */
        public String floor;
        /**
         * A "room" tag key.
         */
        public String installRoom;
        public String assetId;
        /**
         * Output key to activity id (JSON "bindings"). Empty, not null, when the JSON has none.
         */
        public transient Map<String, String> deviceBindings = new LinkedHashMap<>();
        /**
         * Output key to room tag key (JSON "usageAddresses"). Null when the JSON has none, which
         * means the step asks no room per output.
         */
        public transient Map<String, String> usageRooms;
        /**
         * Output key to its settings (JSON "params"). Never null.
         */
        public transient Map<String, Settings> settings = new LinkedHashMap<>();
        /**
         * Never null.
         */
        public List<Repeater> repeaters = new ArrayList<>();

        public Payload() {
        }

        Payload(Parcel in) {
            this.deviceId = in.readString();
            this.floor = in.readString();
            this.installRoom = in.readString();
            this.assetId = in.readString();
            Map<String, String> deviceBindings = readStringMap(in);
            this.deviceBindings = deviceBindings != null ? deviceBindings : new LinkedHashMap<String, String>();
            this.usageRooms = readStringMap(in);
            this.settings = new LinkedHashMap<>();
            int settingsCount = in.readInt();
            for (int i = 0; i < settingsCount; i++) {
                String output = in.readString();
                Settings outputSettings = new Settings();
                int entryCount = in.readInt();
                for (int j = 0; j < entryCount; j++) {
                    String name = in.readString();
                    Double value = in.readByte() != 0 ? in.readDouble() : null;
                    outputSettings.entries.put(name, value);
                }
                this.settings.put(output, outputSettings);
            }
            this.repeaters = new ArrayList<>();
            int repeaterCount = in.readInt();
            for (int i = 0; i < repeaterCount; i++) {
                Repeater repeater = new Repeater();
                repeater.id = in.readString();
                repeater.floor = in.readString();
                this.repeaters.add(repeater);
            }
        }

        void writeToParcel(Parcel dest) {
            dest.writeString(this.deviceId);
            dest.writeString(this.floor);
            dest.writeString(this.installRoom);
            dest.writeString(this.assetId);
            writeStringMap(dest, this.deviceBindings);
            writeStringMap(dest, this.usageRooms);
            if (this.settings == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(this.settings.size());
                for (Map.Entry<String, Settings> outputSettings : this.settings.entrySet()) {
                    dest.writeString(outputSettings.getKey());
                    Map<String, Double> entries = outputSettings.getValue() != null
                            && outputSettings.getValue().entries != null
                            ? outputSettings.getValue().entries : new LinkedHashMap<String, Double>();
                    dest.writeInt(entries.size());
                    for (Map.Entry<String, Double> entry : entries.entrySet()) {
                        dest.writeString(entry.getKey());
                        if (entry.getValue() == null) {
                            dest.writeByte((byte) 0);
                        } else {
                            dest.writeByte((byte) 1);
                            dest.writeDouble(entry.getValue());
                        }
                    }
                }
            }
            if (this.repeaters == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(this.repeaters.size());
                for (Repeater repeater : this.repeaters) {
                    dest.writeString(repeater != null ? repeater.id : null);
                    dest.writeString(repeater != null ? repeater.floor : null);
                }
            }
        }

        private static void writeStringMap(Parcel dest, Map<String, String> map) {
            if (map == null) {
                dest.writeInt(-1);
                return;
            }
            dest.writeInt(map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }

        private static Map<String, String> readStringMap(Parcel in) {
            int size = in.readInt();
            if (size < 0) {
                return null;
            }
            Map<String, String> map = new LinkedHashMap<>();
            for (int i = 0; i < size; i++) {
                String key = in.readString();
                map.put(key, in.readString());
            }
            return map;
        }

        /**
         * Reads a payload object, including "bindings", "usageAddresses" and "params" (whose
         * values may be numbers, null, or NaN written as a bare or quoted NaN).
         */
        public static class Deserializer implements JsonDeserializer<Payload> {
            public Deserializer() {
            }

            @Override
            public Payload deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                if (json == null || !json.isJsonObject()) {
                    throw new JsonSyntaxException("A payload must be a JSON object: " + json);
                }
                JsonObject object = json.getAsJsonObject();
                Payload payload = new Payload();
                payload.deviceId = ModelJson.getString(object, "deviceId", null);
                payload.floor = ModelJson.getString(object, "floor", null);
                payload.installRoom = ModelJson.getString(object, "installRoom", null);
                payload.assetId = ModelJson.getString(object, "assetId", null);

                JsonElement repeaters = object.get("repeaters");
                if (repeaters != null && repeaters.isJsonArray()) {
                    for (JsonElement element : repeaters.getAsJsonArray()) {
                        if (element.isJsonObject()) {
                            Repeater repeater = new Repeater();
                            repeater.id = ModelJson.getString(element.getAsJsonObject(), "id", null);
                            repeater.floor = ModelJson.getString(element.getAsJsonObject(), "floor", null);
                            payload.repeaters.add(repeater);
                        }
                    }
                }

                Map<String, String> bindings = ModelJson.getStringMap(object, "bindings");
                if (bindings != null) {
                    payload.deviceBindings = bindings;
                }
                payload.usageRooms = ModelJson.getStringMap(object, "usageAddresses");

                JsonObject params = ModelJson.getObject(object, "params");
                if (params != null) {
                    for (Map.Entry<String, JsonElement> output : params.entrySet()) {
                        Settings outputSettings = new Settings();
                        if (output.getValue().isJsonObject()) {
                            for (Map.Entry<String, JsonElement> entry : output.getValue().getAsJsonObject().entrySet()) {
                                outputSettings.entries.put(entry.getKey(), readNumber(entry.getValue()));
                            }
                        }
                        payload.settings.put(output.getKey(), outputSettings);
                    }
                }
                return payload;
            }

            /**
             * A number, a numeric string or "NaN"/"Infinity"; anything else (null included)
             * gives null.
             */
            private static Double readNumber(JsonElement element) {
                if (element != null && element.isJsonPrimitive() && !element.getAsJsonPrimitive().isBoolean()) {
                    try {
                        return element.getAsDouble();
                    } catch (NumberFormatException ignored) {
                    }
                }
                return null;
            }
        }

        /**
         * A repeater placed on a floor. JSON: {"id", "floor" (a "level" tag key)}.
         */
        public static class Repeater {
            public String id;
            public String floor;

            public Repeater() {
            }
        }

        /**
         * The settings of one output: setting name to value. A value may be null or NaN (not
         * filled in).
         */
        public static class Settings {
            public Map<String, Double> entries = new LinkedHashMap<>();

            public Settings() {
            }
        }
    }
}

package eu.dalbetix.sdk.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A field task. JSON (server and stored shape):
 * <pre>
 * {"_id", "taskTemplateId", "step" (0-based current step), "totalStep", "waitingMode",
 *  "actions": [ITAction], "operation": {"_id", "label"}, "client", "selectAssetOnInstall",
 *  "asset": {"address", "assetId", "assetType", "portion", "door", "level", "keywords", "siteId", "siteName"},
 *  "infos": {"comment", "deviceType", "deviceId", "oldDeviceId", "activities"}}
 * </pre>
 * The root members are the reflective (non-transient) fields. The asset and infos members are
 * held in transient flat fields: a serializer writes them itself (see the app's JsonUtils), and
 * {@link Deserializer} reads them back. Any Gson reads this shape through the Deserializer.
 */
@JsonAdapter(ITTask.Deserializer.class)
public class ITTask implements Parcelable {
    public static final Parcelable.Creator<ITTask> CREATOR = new Parcelable.Creator<ITTask>() {
        @Override
        public ITTask createFromParcel(Parcel source) {
            return new ITTask(source);
        }

        @Override
        public ITTask[] newArray(int size) {
            return new ITTask[size];
        }
    };

    private static final String COMMON_PORTION = "commonPortion";

    @SerializedName("_id") public String id;
    @SerializedName("taskTemplateId") public String templateId;
    /**
     * Zero-based index of the current step.
     */
    @SerializedName("step") public int currentStep;
    /**
     * Number of steps; the task is finished once currentStep reaches it.
     */
    @SerializedName("totalStep") public int stepCount;
    @SerializedName("waitingMode") public boolean waitingForValidation;
    /**
     * Each action's index is its position in this list.
     */
    public List<ITAction> actions = new ArrayList<>();
    public ITOperation operation;
    /**
     * The client entity key, for example "dalbetix".
     */
    public String client;
    public boolean selectAssetOnInstall;

    /**
     * JSON "infos" (without its comment). Never null after construction, deserializing or
     * unparcelling.
     */
    public transient Data data = new Data();
    /**
     * JSON "infos.comment".
     */
    public transient String comment;
    /**
     * JSON "asset.address"; may be null.
     */
    public transient ITAddress address;
    /**
     * JSON "asset.assetId".
     */
    public transient String assetId;
    /**
     * JSON "asset.assetType"; UNKNOWN when missing or unknown, never null after deserializing.
     */
    public transient ITAssetType assetType = ITAssetType.UNKNOWN;
    /**
     * JSON "asset.portion": "commonPortion" (true) or "privatePortion" (false).
     */
    public transient boolean commonPart;
    /**
     * JSON "asset.door".
     */
    public transient String door;
    /**
     * JSON "asset.level", a "level" tag key.
     */
    public transient String floor;
    /**
     * JSON "asset.keywords", one space-separated string.
     */
    public transient List<String> keywords = new ArrayList<>();
    /**
     * JSON "asset.siteId".
     */
    public transient String siteId;
    /**
     * JSON "asset.siteName".
     */
    public transient String siteName;
    /**
     * Free values for the UI (for example the task template under "template"). Not part of the
     * JSON, but kept in the Parcel. Never null.
     */
    public transient Bundle custom = new Bundle();

    public ITTask() {
    }

    protected ITTask(Parcel in) {
        this.id = in.readString();
        this.templateId = in.readString();
        this.currentStep = in.readInt();
        this.stepCount = in.readInt();
        this.waitingForValidation = in.readByte() != 0;
        this.actions = in.createTypedArrayList(ITAction.CREATOR);
        if (this.actions == null) {
            this.actions = new ArrayList<>();
        }
        this.operation = in.readParcelable(ITOperation.class.getClassLoader());
        this.client = in.readString();
        this.selectAssetOnInstall = in.readByte() != 0;
        this.data = new Data();
        this.data.deviceType = in.readString();
        this.data.deviceId = in.readString();
        this.data.oldDeviceId = in.readString();
        this.data.activities = in.createStringArrayList();
        if (this.data.activities == null) {
            this.data.activities = new ArrayList<>();
        }
        this.comment = in.readString();
        this.address = in.readParcelable(ITAddress.class.getClassLoader());
        this.assetId = in.readString();
        int assetType = in.readInt();
        this.assetType = assetType >= 0 && assetType < ITAssetType.values().length
                ? ITAssetType.values()[assetType] : ITAssetType.UNKNOWN;
        this.commonPart = in.readByte() != 0;
        this.door = in.readString();
        this.floor = in.readString();
        this.keywords = in.createStringArrayList();
        if (this.keywords == null) {
            this.keywords = new ArrayList<>();
        }
        this.siteId = in.readString();
        this.siteName = in.readString();
        Bundle custom = in.readBundle(ITTask.class.getClassLoader());
        this.custom = custom != null ? custom : new Bundle();
    }

    /**
     * Same rule as the task list: finished once the current step reaches the step count.
     */
    public boolean isFinished() {
        return currentStep >= stepCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.templateId);
        dest.writeInt(this.currentStep);
        dest.writeInt(this.stepCount);
        dest.writeByte(this.waitingForValidation ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.actions);
        dest.writeParcelable(this.operation, flags);
        dest.writeString(this.client);
        dest.writeByte(this.selectAssetOnInstall ? (byte) 1 : (byte) 0);
        Data data = this.data != null ? this.data : new Data();
        dest.writeString(data.deviceType);
        dest.writeString(data.deviceId);
        dest.writeString(data.oldDeviceId);
        dest.writeStringList(data.activities);
        dest.writeString(this.comment);
        dest.writeParcelable(this.address, flags);
        dest.writeString(this.assetId);
        dest.writeInt(this.assetType != null ? this.assetType.ordinal() : -1);
        dest.writeByte(this.commonPart ? (byte) 1 : (byte) 0);
        dest.writeString(this.door);
        dest.writeString(this.floor);
        dest.writeStringList(this.keywords);
        dest.writeString(this.siteId);
        dest.writeString(this.siteName);
        dest.writeBundle(this.custom);
    }

    /**
     * The task's "infos": the device concerned and the activities its outputs must cover.
     */
    public static class Data {
        /**
         * The device type's fullName.
         */
        public String deviceType;
        public String deviceId;
        public String oldDeviceId;
        /**
         * Required activity ids. Never null after construction, deserializing or unparcelling.
         */
        public List<String> activities = new ArrayList<>();

        public Data() {
        }
    }

    /**
     * Reads the server/stored task shape (see the class comment) into the fields. Missing, null
     * or mistyped members keep their defaults. An action without "order" gets its position as
     * index.
     */
    public static class Deserializer implements JsonDeserializer<ITTask> {
        public Deserializer() {
        }

        @Override
        public ITTask deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (json == null || !json.isJsonObject()) {
                throw new JsonSyntaxException("A task must be a JSON object: " + json);
            }
            JsonObject object = json.getAsJsonObject();
            ITTask task = new ITTask();
            task.id = ModelJson.getString(object, "_id", null);
            task.templateId = ModelJson.getString(object, "taskTemplateId", null);
            task.currentStep = ModelJson.getInt(object, "step", 0);
            task.stepCount = ModelJson.getInt(object, "totalStep", 0);
            task.waitingForValidation = ModelJson.getBoolean(object, "waitingMode", false);
            task.client = ModelJson.getString(object, "client", null);
            task.selectAssetOnInstall = ModelJson.getBoolean(object, "selectAssetOnInstall", false);

            JsonElement actions = object.get("actions");
            if (actions != null && actions.isJsonArray()) {
                JsonArray array = actions.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonElement element = array.get(i);
                    if (element.isJsonObject()) {
                        ITAction action = ModelJson.GSON.fromJson(element, ITAction.class);
                        if (!element.getAsJsonObject().has("order")) {
                            action.index = task.actions.size();
                        }
                        task.actions.add(action);
                    }
                }
            }

            JsonObject operation = ModelJson.getObject(object, "operation");
            if (operation != null) {
                task.operation = ModelJson.GSON.fromJson(operation, ITOperation.class);
            }

            JsonObject asset = ModelJson.getObject(object, "asset");
            if (asset != null) {
                JsonObject address = ModelJson.getObject(asset, "address");
                if (address != null) {
                    task.address = ModelJson.GSON.fromJson(address, ITAddress.class);
                    if (task.address.location == null) {
                        task.address.location = new ITLocation();
                    }
                }
                task.assetId = ModelJson.getString(asset, "assetId", null);
                JsonElement assetType = asset.get("assetType");
                if (assetType != null && assetType.isJsonPrimitive()) {
                    ITAssetType type = ModelJson.GSON.fromJson(assetType, ITAssetType.class);
                    task.assetType = type != null ? type : ITAssetType.UNKNOWN;
                }
                task.commonPart = COMMON_PORTION.equals(ModelJson.getString(asset, "portion", null));
                task.door = ModelJson.getString(asset, "door", null);
                task.floor = ModelJson.getString(asset, "level", null);
                JsonElement keywords = asset.get("keywords");
                if (keywords != null && keywords.isJsonArray()) {
                    for (JsonElement keyword : keywords.getAsJsonArray()) {
                        String value = ModelJson.asString(keyword, null);
                        if (value != null && !value.isEmpty()) {
                            task.keywords.add(value);
                        }
                    }
                } else {
                    String value = ModelJson.asString(keywords, "").trim();
                    if (!value.isEmpty()) {
                        for (String keyword : value.split("\\s+")) {
                            task.keywords.add(keyword);
                        }
                    }
                }
                task.siteId = ModelJson.getString(asset, "siteId", null);
                task.siteName = ModelJson.getString(asset, "siteName", null);
            }

            JsonObject infos = ModelJson.getObject(object, "infos");
            if (infos != null) {
                task.comment = ModelJson.getString(infos, "comment", null);
                task.data.deviceType = ModelJson.getString(infos, "deviceType", null);
                task.data.deviceId = ModelJson.getString(infos, "deviceId", null);
                task.data.oldDeviceId = ModelJson.getString(infos, "oldDeviceId", null);
                JsonElement activities = infos.get("activities");
                if (activities != null && activities.isJsonArray()) {
                    for (JsonElement activity : activities.getAsJsonArray()) {
                        String value = ModelJson.asString(activity, null);
                        if (value != null) {
                            task.data.activities.add(value);
                        }
                    }
                }
            }
            return task;
        }
    }
}

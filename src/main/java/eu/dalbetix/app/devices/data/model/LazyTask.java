/*
 * Wraps one task's JSON object and exposes its fields through getters that parse on first call and
 * cache the result. fromJson builds a list of these wrappers from a response holding a tasks
 * array; the constructors build one from a single object or string. Each getter walks a nested
 * path such as asset, infos or operation. When a key is missing, JSON null or of a rejected type,
 * the getter falls back to an empty string, zero or false and stores that default, so a failed
 * read is not retried. Device type, template, activity labels and distance do not come from the
 * JSON; callers set them.
 */
package eu.dalbetix.app.devices.data.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import eu.dalbetix.sdk.api.ITRetrofitUtils;
import eu.dalbetix.sdk.model.ITAddress;
import eu.dalbetix.sdk.model.ITDeviceType;
import eu.dalbetix.sdk.model.ITTask;
import eu.dalbetix.sdk.model.ITTaskTemplate;

import java.util.ArrayList;
import java.util.List;

public class LazyTask {

    /**
     * Value of asset.portion that isInCommonPart treats as marking the common part.
     */
    private static final String COMMON_PART = "commonPortion";
    private static final String JSON_ACTION_ERROR = "error";
    private static final String JSON_ACTIONS = "actions";
    private static final String JSON_ACTIVITIES = "activities";
    private static final String JSON_ADDRESS = "address";
    private static final String JSON_ASSET = "asset";
    private static final String JSON_COMMENT = "comment";
    private static final String JSON_DEVICE_TYPE = "deviceType";
    private static final String JSON_DOOR = "door";
    /**
     * The floor is read from the asset key "level".
     */
    private static final String JSON_FLOOR = "level";
    /**
     * JSON_ID and JSON_OPERATION_ID are both "_id", but JSON_ID is read on the task root and
     * JSON_OPERATION_ID inside the operation object.
     */
    private static final String JSON_ID = "_id";
    private static final String JSON_INFO = "infos";
    private static final String JSON_OPERATION = "operation";
    private static final String JSON_OPERATION_ID = "_id";
    private static final String JSON_OPERATION_NAME = "label";
    private static final String JSON_PORTION = "portion";
    private static final String JSON_SITE_ID = "siteId";
    private static final String JSON_SITE_NAME = "siteName";
    private static final String JSON_STEP = "step";
    private static final String JSON_STEP_COUNT = "totalStep";
    private static final String JSON_TASKS = "tasks";
    private static final String JSON_TEMPLATE_ID = "taskTemplateId";
    private static final String JSON_WAITING = "waitingMode";

    /**
     * Boxed caches where null means not parsed yet: each getter checks for null, stores a default,
     * then tries to overwrite it from the JSON.
     */
    private Boolean mCommonPart;
    private Boolean mError;
    private Boolean mWaitingForValidation;
    private Integer mCurrentStep;
    private Integer mStepCount;
    private List<String> mActivityKeys;
    private List<String> mActivityLabels;
    /**
     * Getters only read this object, and getJson returns this same reference, so edits a caller
     * makes to it after a value was cached are not reflected by that getter.
     */
    private JsonObject mJson;
    private String mComment;
    private String mDeviceTypeName;
    private String mDoor;
    private String mFloor;
    private String mId;
    private String mOperationId;
    private String mOperationName;
    private String mSiteId;
    private String mSiteName;
    private String mTemplateId;
    private ITAddress mAddress;
    private ITDeviceType mDeviceType;
    private ITTaskTemplate mTemplate;

    /**
     * NaN marks a distance not yet set; nothing in this class computes it, only setDistance
     * changes it.
     */
    private float mDistance = Float.NaN;

    /**
     * Keeps the object as given; no field is parsed until its getter runs.
     */
    public LazyTask(@NonNull JsonObject json) {
        mJson = json;
    }

    /**
     * Parses the whole string immediately; a top level that is not a JSON object makes
     * getAsJsonObject throw IllegalStateException.
     */
    public LazyTask(@NonNull String json) throws IllegalStateException {
        this(new JsonParser().parse(json).getAsJsonObject());
    }

    /**
     * Expects a root object holding a tasks array, e.g. {"tasks":[{...},5,{...}]} gives two tasks
     * because the non-object entry is skipped; a null or non-object root, or a missing or
     * non-array tasks value, yields an empty list rather than null.
     */
    @NonNull
    public static List<LazyTask> fromJson(JsonElement json) {
        List<LazyTask> list = new ArrayList<>();
        if (json != null && json.isJsonObject()) {
            JsonObject taskList = json.getAsJsonObject();
            if (taskList.has(JSON_TASKS)) {
                JsonElement tasksElement = taskList.get(JSON_TASKS);
                if (tasksElement.isJsonArray()) {
                    for (JsonElement taskElement : tasksElement.getAsJsonArray()) {
                        if (taskElement.isJsonObject()) {
                            list.add(new LazyTask(taskElement.getAsJsonObject()));
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Collects infos.activities as strings once; an entry getAsString rejects, such as a nested
     * object, is skipped and the rest are kept. The cached list itself is returned, so changes
     * made by a caller persist in later calls.
     */
    @NonNull
    public List<String> getActivityKeys() {
        if (mActivityKeys == null) {
            mActivityKeys = new ArrayList<>();
            if (mJson.has(JSON_INFO)) {
                JsonElement infoElement = mJson.get(JSON_INFO);
                if (infoElement.isJsonObject()) {
                    JsonObject infoObject = infoElement.getAsJsonObject();
                    if (infoObject.has(JSON_ACTIVITIES) && infoObject.get(JSON_ACTIVITIES).isJsonArray()) {
                        for (JsonElement activity : infoObject.get(JSON_ACTIVITIES).getAsJsonArray()) {
                            try {
                                mActivityKeys.add(activity.getAsString());
                            } catch (ClassCastException | IllegalStateException | UnsupportedOperationException ignored) {
                            }
                        }
                    }
                }
            }
        }
        return mActivityKeys;
    }

    /**
     * Labels are not parsed from the JSON; this stays empty until setActivityLabels fills it.
     */
    @NonNull
    public List<String> getActivityLabels() {
        if (mActivityLabels == null) {
            mActivityLabels = new ArrayList<>();
        }
        return mActivityLabels;
    }

    /**
     * Copies into the existing list instead of keeping the argument, so a list handed out earlier
     * by getActivityLabels sees the new contents; a null argument just clears it.
     */
    public void setActivityLabels(@Nullable List<String> activityLabels) {
        if (mActivityLabels == null) {
            mActivityLabels = new ArrayList<>();
        } else {
            mActivityLabels.clear();
        }
        if (activityLabels != null) {
            mActivityLabels.addAll(activityLabels);
        }
    }

    /**
     * Deserializes asset.address with the Gson from ITRetrofitUtils; when the key is absent or
     * JSON null, or parsing throws JsonSyntaxException, the empty ITAddress created first is kept
     * and cached.
     */
    @NonNull
    public ITAddress getAddress() {
        if (mAddress == null) {
            mAddress = new ITAddress();
            if (mJson.has(JSON_ASSET)) {
                JsonElement assetElement = mJson.get(JSON_ASSET);
                if (assetElement.isJsonObject()) {
                    JsonObject assetObject = assetElement.getAsJsonObject();
                    if (assetObject.has(JSON_ADDRESS) && !assetObject.get(JSON_ADDRESS).isJsonNull()) {
                        try {
                            mAddress = ITRetrofitUtils.getGson().fromJson(assetObject.get(JSON_ADDRESS), ITAddress.class);
                        } catch (JsonSyntaxException ignored) {
                        }
                    }
                }
            }
        }
        return mAddress;
    }

    /**
     * Reads infos.comment; a value getAsString rejects leaves the empty string cached.
     */
    @NonNull
    public String getComment() {
        if (mComment == null) {
            mComment = "";
            if (mJson.has(JSON_INFO)) {
                JsonElement infoElement = mJson.get(JSON_INFO);
                if (infoElement.isJsonObject()) {
                    JsonObject infoObject = infoElement.getAsJsonObject();
                    if (infoObject.has(JSON_COMMENT) && !infoObject.get(JSON_COMMENT).isJsonNull()) {
                        try {
                            mComment = infoObject.get(JSON_COMMENT).getAsString();
                        } catch (IllegalStateException | ClassCastException ignored) {
                        }
                    }
                }
            }
        }
        return mComment;
    }

    /**
     * Reads the root step value; a numeric string such as "2" also yields 2 through getAsInt,
     * while "two" throws NumberFormatException and leaves 0.
     */
    public int getCurrentStep() {
        if (mCurrentStep == null) {
            mCurrentStep = 0;
            if (mJson.has(JSON_STEP)) {
                try {
                    mCurrentStep = mJson.get(JSON_STEP).getAsInt();
                } catch (ClassCastException | UnsupportedOperationException | NumberFormatException ignored) {
                }
            }
        }
        return mCurrentStep;
    }

    /**
     * Unlike getDeviceTypeName this is not derived from the JSON and stays null until
     * setDeviceType is called.
     */
    @Nullable
    public ITDeviceType getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(@Nullable ITDeviceType type) {
        mDeviceType = type;
    }

    /**
     * Reads infos.deviceType as text, defaulting to the empty string.
     */
    @NonNull
    public String getDeviceTypeName() {
        if (mDeviceTypeName == null) {
            mDeviceTypeName = "";
            if (mJson.has(JSON_INFO)) {
                JsonElement infoElement = mJson.get(JSON_INFO);
                if (infoElement.isJsonObject()) {
                    JsonObject infoObject = infoElement.getAsJsonObject();
                    if (infoObject.has(JSON_DEVICE_TYPE) && !infoObject.get(JSON_DEVICE_TYPE).isJsonNull()) {
                        try {
                            mDeviceTypeName = infoObject.get(JSON_DEVICE_TYPE).getAsString();
                        } catch (IllegalStateException | ClassCastException ignored) {
                        }
                    }
                }
            }
        }
        return mDeviceTypeName;
    }

    public float getDistance() {
        return mDistance;
    }

    public void setDistance(float distance) {
        mDistance = distance;
    }

    /**
     * Reads asset.door with the same nested lookup used by getFloor, getSiteId and getSiteName,
     * each cached in its own field.
     */
    @NonNull
    public String getDoor() {
        if (mDoor == null) {
            mDoor = "";
            if (mJson.has(JSON_ASSET)) {
                JsonElement assetElement = mJson.get(JSON_ASSET);
                if (assetElement.isJsonObject()) {
                    JsonObject assetObject = assetElement.getAsJsonObject();
                    if (assetObject.has(JSON_DOOR) && !assetObject.get(JSON_DOOR).isJsonNull()) {
                        try {
                            mDoor = assetObject.get(JSON_DOOR).getAsString();
                        } catch (ClassCastException ignored) {
                        }
                    }
                }
            }
        }
        return mDoor;
    }

    @NonNull
    public String getFloor() {
        if (mFloor == null) {
            mFloor = "";
            if (mJson.has(JSON_ASSET)) {
                JsonElement assetElement = mJson.get(JSON_ASSET);
                if (assetElement.isJsonObject()) {
                    JsonObject assetObject = assetElement.getAsJsonObject();
                    if (assetObject.has(JSON_FLOOR) && !assetObject.get(JSON_FLOOR).isJsonNull()) {
                        try {
                            mFloor = assetObject.get(JSON_FLOOR).getAsString();
                        } catch (ClassCastException ignored) {
                        }
                    }
                }
            }
        }
        return mFloor;
    }

    /**
     * Reads the root _id; an empty string means it was absent or JSON null.
     */
    @NonNull
    public String getId() {
        if (mId == null) {
            mId = "";
            if (mJson.has(JSON_ID) && !mJson.get(JSON_ID).isJsonNull()) {
                try {
                    mId = mJson.get(JSON_ID).getAsString();
                } catch (ClassCastException ignored) {
                }
            }
        }
        return mId;
    }

    @NonNull
    public JsonObject getJson() {
        return mJson;
    }

    /**
     * Reads operation._id, which differs from the task's own root _id returned by getId.
     */
    @NonNull
    public String getOperationId() {
        if (mOperationId == null) {
            mOperationId = "";
            if (mJson.has(JSON_OPERATION)) {
                JsonElement operationElement = mJson.get(JSON_OPERATION);
                if (operationElement.isJsonObject()) {
                    JsonObject operationObject = operationElement.getAsJsonObject();
                    if (operationObject.has(JSON_OPERATION_ID) && !operationObject.get(JSON_OPERATION_ID).isJsonNull()) {
                        try {
                            mOperationId = operationObject.get(JSON_OPERATION_ID).getAsString();
                        } catch (ClassCastException ignored) {
                        }
                    }
                }
            }
        }
        return mOperationId;
    }

    /**
     * Reads operation.label, defaulting to the empty string.
     */
    @NonNull
    public String getOperationName() {
        if (mOperationName == null) {
            mOperationName = "";
            if (mJson.has(JSON_OPERATION)) {
                JsonElement operationElement = mJson.get(JSON_OPERATION);
                if (operationElement.isJsonObject()) {
                    JsonObject operationObject = operationElement.getAsJsonObject();
                    if (operationObject.has(JSON_OPERATION_NAME) && !operationObject.get(JSON_OPERATION_NAME).isJsonNull()) {
                        try {
                            mOperationName = operationObject.get(JSON_OPERATION_NAME).getAsString();
                        } catch (ClassCastException ignored) {
                        }
                    }
                }
            }
        }
        return mOperationName;
    }

    /**
     * Reads asset.siteId.
     */
    @NonNull
    public String getSiteId() {
        if (mSiteId == null) {
            mSiteId = "";
            if (mJson.has(JSON_ASSET)) {
                JsonElement assetElement = mJson.get(JSON_ASSET);
                if (assetElement.isJsonObject()) {
                    JsonObject assetObject = assetElement.getAsJsonObject();
                    if (assetObject.has(JSON_SITE_ID) && !assetObject.get(JSON_SITE_ID).isJsonNull()) {
                        try {
                            mSiteId = assetObject.get(JSON_SITE_ID).getAsString();
                        } catch (ClassCastException ignored) {
                        }
                    }
                }
            }
        }
        return mSiteId;
    }

    @NonNull
    public String getSiteName() {
        if (mSiteName == null) {
            mSiteName = "";
            if (mJson.has(JSON_ASSET)) {
                JsonElement assetElement = mJson.get(JSON_ASSET);
                if (assetElement.isJsonObject()) {
                    JsonObject assetObject = assetElement.getAsJsonObject();
                    if (assetObject.has(JSON_SITE_NAME) && !assetObject.get(JSON_SITE_NAME).isJsonNull()) {
                        try {
                            mSiteName = assetObject.get(JSON_SITE_NAME).getAsString();
                        } catch (ClassCastException ignored) {
                        }
                    }
                }
            }
        }
        return mSiteName;
    }

    /**
     * Reads totalStep the same way getCurrentStep reads step, defaulting to 0.
     */
    public int getStepCount() {
        if (mStepCount == null) {
            mStepCount = 0;
            if (mJson.has(JSON_STEP_COUNT)) {
                try {
                    mStepCount = mJson.get(JSON_STEP_COUNT).getAsInt();
                } catch (ClassCastException | UnsupportedOperationException | NumberFormatException ignored) {
                }
            }
        }
        return mStepCount;
    }

    /**
     * Stays null until setTemplate is called; getTemplateId gives only the id read from
     * taskTemplateId.
     */
    @Nullable
    public ITTaskTemplate getTemplate() {
        return mTemplate;
    }

    public void setTemplate(@Nullable ITTaskTemplate template) {
        mTemplate = template;
    }

    @NonNull
    public String getTemplateId() {
        if (mTemplateId == null) {
            mTemplateId = "";
            if (mJson.has(JSON_TEMPLATE_ID) && !mJson.get(JSON_TEMPLATE_ID).isJsonNull()) {
                try {
                    mTemplateId = mJson.get(JSON_TEMPLATE_ID).getAsString();
                } catch (ClassCastException ignored) {
                }
            }
        }
        return mTemplateId;
    }

    /**
     * True when any object in the actions array has error set to true, and the scan stops at the
     * first such entry: for actions [{error:false},{error:true},{}] it stops at the second.
     * Non-object entries and missing or null flags count as no error.
     */
    public boolean hasError() {
        if (mError == null) {
            mError = false;
            if (mJson.has(JSON_ACTIONS) && mJson.get(JSON_ACTIONS).isJsonArray()) {
                for (JsonElement actionElement : mJson.get(JSON_ACTIONS).getAsJsonArray()) {
                    if (actionElement.isJsonObject()) {
                        JsonObject actionObject = actionElement.getAsJsonObject();
                        if (actionObject.has(JSON_ACTION_ERROR) && !actionObject.get(JSON_ACTION_ERROR).isJsonNull()) {
                            try {
                                if (actionObject.get(JSON_ACTION_ERROR).getAsBoolean()) {
                                    mError = true;
                                    break;
                                }
                            } catch (ClassCastException ignored) {
                            }
                        }
                    }
                }
            }
        }
        return mError;
    }

    /**
     * Uses the cached step values, so when both step and totalStep are missing, 0 >= 0 counts as
     * finished; step 3 of totalStep 3 is finished, step 2 is not.
     */
    public boolean isFinished() {
        return (getCurrentStep() >= getStepCount());
    }

    /**
     * TextUtils.equals compares asset.portion with COMMON_PART; a missing, null or different
     * portion gives false.
     */
    public boolean isInCommonPart() {
        if (mCommonPart == null) {
            mCommonPart = false;
            if (mJson.has(JSON_ASSET)) {
                JsonElement assetElement = mJson.get(JSON_ASSET);
                if (assetElement.isJsonObject()) {
                    JsonObject assetObject = assetElement.getAsJsonObject();
                    if (assetObject.has(JSON_PORTION) && !assetObject.get(JSON_PORTION).isJsonNull()) {
                        try {
                            mCommonPart = TextUtils.equals(assetObject.get(JSON_PORTION).getAsString(), COMMON_PART);
                        } catch (ClassCastException ignored) {
                        }
                    }
                }
            }
        }
        return mCommonPart;
    }

    /**
     * Requires both conditions: step 3 of 3 with waitingMode true is finished but not validated.
     */
    public boolean isValidated() {
        return isFinished() && !isWaitingForValidation();
    }

    /**
     * Reads root waitingMode as a boolean; absent or JSON null gives false.
     */
    public boolean isWaitingForValidation() {
        if (mWaitingForValidation == null) {
            mWaitingForValidation = false;
            if (mJson.has(JSON_WAITING) && !mJson.get(JSON_WAITING).isJsonNull()) {
                try {
                    mWaitingForValidation = mJson.get(JSON_WAITING).getAsBoolean();
                } catch (ClassCastException ignored) {
                }
            }
        }
        return mWaitingForValidation;
    }

    /**
     * Deserializes the full JSON into an ITTask on every call without caching; a
     * JsonSyntaxException yields null, so callers must check the result.
     */
    @Nullable
    public ITTask toTask() {
        ITTask task = null;
        try {
            task = ITRetrofitUtils.getGson().fromJson(mJson, ITTask.class);
        } catch (JsonSyntaxException ignored) {
        }
        return task;
    }
}

/*
 * Parcelable device model read from device-management JSON. Gson fills the plain fields, using the
 * @SerializedName keys where given. Deserializer then reads the nested location address and the
 * statuses object into transient fields, which Gson's field mapping skips. The Parcel constructor
 * and writeToParcel carry all fields in one fixed order.
 */
package eu.dalbetix.app.devices.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import eu.dalbetix.sdk.model.ITAddress;
import eu.dalbetix.sdk.model.ITDeviceType;
import eu.dalbetix.sdk.model.ITLocation;

import java.lang.reflect.Type;
import java.util.List;

public class Device implements Parcelable {
    /**
     * Matched as a case-sensitive substring of typeName, so a type name such as "gsm-concentrator"
     * counts as infracom.
     */
    private static final String INFRACOM = "concentrator";

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    public String configVersion;
    @SerializedName("owner") public String entity;
    @SerializedName("deviceId") public String id;
    @SerializedName("lastSeen") public long lastCommunication;
    @SerializedName("networkNumber") public String networkId;
    @SerializedName("networkOperator") public String networkProvider;
    @SerializedName("deviceOwner") public String owner;
    public String softVersion;
    @SerializedName("deviceType") public String typeName;
    /**
     * Transient fields are ignored by Gson's field mapping, so only Deserializer sets them.
     * Because Gson uses the public no-argument constructor, a device parsed without "location"
     * keeps this empty ITAddress.
     */
    public transient ITAddress address = new ITAddress();
    public transient String communicationStatus;
    public transient String configStatus;
    public transient String dataStatus;
    public transient String powerStatus;
    public transient String status;
    public transient ITDeviceType type;

    public Device() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both methods the same way.
     */
    protected Device(Parcel in) {
        this.configVersion = in.readString();
        this.entity = in.readString();
        this.id = in.readString();
        this.lastCommunication = in.readLong();
        this.networkId = in.readString();
        this.networkProvider = in.readString();
        this.owner = in.readString();
        this.softVersion = in.readString();
        this.typeName = in.readString();
        this.address = in.readParcelable(ITAddress.class.getClassLoader());
        this.communicationStatus = in.readString();
        this.configStatus = in.readString();
        this.dataStatus = in.readString();
        this.powerStatus = in.readString();
        this.status = in.readString();
        this.type = in.readParcelable(ITDeviceType.class.getClassLoader());
    }

    public boolean isInfracom() {
        // A null or empty typeName returns false without calling contains.
        return !TextUtils.isEmpty(typeName) && typeName.contains(INFRACOM);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.configVersion);
        dest.writeString(this.entity);
        dest.writeString(this.id);
        dest.writeLong(this.lastCommunication);
        dest.writeString(this.networkId);
        dest.writeString(this.networkProvider);
        dest.writeString(this.owner);
        dest.writeString(this.softVersion);
        dest.writeString(this.typeName);
        dest.writeParcelable(this.address, flags);
        dest.writeString(this.communicationStatus);
        dest.writeString(this.configStatus);
        dest.writeString(this.dataStatus);
        dest.writeString(this.powerStatus);
        dest.writeString(this.status);
        dest.writeParcelable(this.type, flags);
    }

    /**
     * Maps the list response: the "result" array becomes devices, next to the count value.
     */
    public class DeviceList {
        public int count;
        @SerializedName("result") public List<Device> devices;
    }

    public static class Deserializer implements JsonDeserializer<Device> {
        @Override
        public Device deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Builds a fresh Gson that knows ITLocation but not this Deserializer, so the fromJson
            // below maps plain fields without calling back into deserialize.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(ITLocation.class, new ITLocation.Deserializer())
                    .create();
            Device device = gson.fromJson(json, typeOfT);

            JsonObject jsonObject = json.getAsJsonObject();

            if (jsonObject.has("location")) {
                // The location value must be a JSON object; any other value makes getAsJsonObject
                // throw, and the exception propagates out of deserialize.
                JsonObject location = jsonObject.get("location").getAsJsonObject();

                if (location != null) {
                    // If location has no "address" key, get returns null and Gson's fromJson turns
                    // that into null, replacing the default empty address.
                    device.address = gson.fromJson(location.get("address"), ITAddress.class);
                }
            }

            if (jsonObject.has("statuses")) {
                JsonObject statuses = jsonObject.get("statuses").getAsJsonObject();

                if (statuses != null) {
                    // All five keys must be present, because a missing key makes get return null
                    // and getAsString throw. The keys map as follows: communications to
                    // communicationStatus, configuration to configStatus, data to dataStatus,
                    // power to powerStatus and health to status.
                    device.communicationStatus = statuses.get("communications").getAsString();
                    device.configStatus = statuses.get("configuration").getAsString();
                    device.dataStatus = statuses.get("data").getAsString();
                    device.powerStatus = statuses.get("power").getAsString();
                    device.status = statuses.get("health").getAsString();
                }
            }

            return device;
        }
    }
}

package eu.dalbetix.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * One value published to a part: the body of the data publish call,
 * {"activity", "type": "snapshot", "timestamp" (ms), "value", "trustLevel": "trusted_manual"}.
 * The enums' JSON (and query) values are their lower-case names.
 */
public class ITData {
    public String activity;
    public Type type;
    public long timestamp;
    public Double value;
    public TrustLevel trustLevel;

    public ITData() {
    }

    public ITData(String activity, Type type, long timestamp, Double value, TrustLevel trustLevel) {
        this.activity = activity;
        this.type = type;
        this.timestamp = timestamp;
        this.value = value;
        this.trustLevel = trustLevel;
    }

    public enum Type {
        @SerializedName("snapshot") SNAPSHOT
    }

    public enum Granularity {
        @SerializedName("manual") MANUAL
    }

    public enum TrustLevel {
        @SerializedName("trusted_manual") TRUSTED_MANUAL
    }
}

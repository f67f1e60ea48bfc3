/*
 * Moves a device output through a Parcel: the key first, then the activity id list, read back in
 * the same order by the Parcel constructor.
 */
package eu.dalbetix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One output of a device type and the activity ids it can measure. JSON: {"key", "activities"}.
 */
public class ITDeviceOutput implements Parcelable {
    public static final Parcelable.Creator<ITDeviceOutput> CREATOR = new Parcelable.Creator<ITDeviceOutput>() {
        @Override
        public ITDeviceOutput createFromParcel(Parcel source) {
            return new ITDeviceOutput(source);
        }

        @Override
        public ITDeviceOutput[] newArray(int size) {
            return new ITDeviceOutput[size];
        }
    };

    public String key;
    /**
     * May be null.
     */
    public List<String> activities;

    public ITDeviceOutput() {
    }

    protected ITDeviceOutput(Parcel in) {
        this.key = in.readString();
        // createStringArrayList returns null when writeStringList was given null, so a null
        // activities list stays null after unparcelling.
        this.activities = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeStringList(this.activities);
    }
}

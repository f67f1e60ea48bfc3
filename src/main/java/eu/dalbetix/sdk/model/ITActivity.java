package eu.dalbetix.sdk.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A measured activity (for example an index kind) that a device output can be bound to.
 * JSON: {"id", "label"}.
 */
public class ITActivity implements Parcelable {
    public static final Parcelable.Creator<ITActivity> CREATOR = new Parcelable.Creator<ITActivity>() {
        @Override
        public ITActivity createFromParcel(Parcel source) {
            return new ITActivity(source);
        }

        @Override
        public ITActivity[] newArray(int size) {
            return new ITActivity[size];
        }
    };

    public String id;
    public String label;
    /**
     * Free flags for the UI. Not part of the JSON, but kept in the Parcel.
     */
    public transient Bundle custom = new Bundle();

    public ITActivity() {
    }

    protected ITActivity(Parcel in) {
        this.id = in.readString();
        this.label = in.readString();
        Bundle custom = in.readBundle(ITActivity.class.getClassLoader());
        this.custom = custom != null ? custom : new Bundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.label);
        dest.writeBundle(this.custom);
    }
}

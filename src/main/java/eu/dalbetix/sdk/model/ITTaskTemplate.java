/*
 * Holds a task kind's id and label, filled by Gson from the matching JSON keys and moved between
 * Android components by Parcel. The Parcel constructor must read id then label, the order
 * writeToParcel writes them, or the two values swap.
 */
package eu.dalbetix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A kind of task ("install", "replace", "sim", ...). JSON: {"id", "label"}.
 */
public class ITTaskTemplate implements Parcelable {
    public static final Parcelable.Creator<ITTaskTemplate> CREATOR = new Parcelable.Creator<ITTaskTemplate>() {
        @Override
        public ITTaskTemplate createFromParcel(Parcel source) {
            return new ITTaskTemplate(source);
        }

        @Override
        public ITTaskTemplate[] newArray(int size) {
            return new ITTaskTemplate[size];
        }
    };

    public String id;
    public String label;

    public ITTaskTemplate() {
    }

    protected ITTaskTemplate(Parcel in) {
        this.id = in.readString();
        this.label = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.label);
    }
}

/*
 * Carries an operation's id and label between server JSON, which Gson maps through the
 * @SerializedName keys, and Android Parcels. The Parcel constructor reads the two strings in the
 * order writeToParcel writes them.
 */
package eu.dalbetix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A stock operation. JSON: {"_id", "label"}.
 */
public class ITOperation implements Parcelable {
    public static final Parcelable.Creator<ITOperation> CREATOR = new Parcelable.Creator<ITOperation>() {
        @Override
        public ITOperation createFromParcel(Parcel source) {
            return new ITOperation(source);
        }

        @Override
        public ITOperation[] newArray(int size) {
            return new ITOperation[size];
        }
    };

    @SerializedName("_id") public String id;
    @SerializedName("label") public String name;

    public ITOperation() {
    }

    /**
     * Reads id then name. Either may be null, since writeString accepts null.
     */
    protected ITOperation(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
    }
}

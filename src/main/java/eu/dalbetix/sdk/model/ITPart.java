/*
 * Describes a dwelling by its identifying strings and its occupants as ITUser objects, moved by
 * Gson through field names and by Android through Parcels. writeToParcel and the Parcel
 * constructor share one field order, ending with the typed user list that ITUser.CREATOR rebuilds.
 */
package eu.dalbetix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A private part of a site (a dwelling) with its occupants. JSON keys are the field names.
 */
public class ITPart implements Parcelable {
    public static final Parcelable.Creator<ITPart> CREATOR = new Parcelable.Creator<ITPart>() {
        @Override
        public ITPart createFromParcel(Parcel source) {
            return new ITPart(source);
        }

        @Override
        public ITPart[] newArray(int size) {
            return new ITPart[size];
        }
    };

    public String id;
    public String label;
    public String door;
    public String externalRef;
    /**
     * Never null after construction or unparcelling.
     */
    public List<ITUser> users = new ArrayList<>();

    public ITPart() {
    }

    protected ITPart(Parcel in) {
        this.id = in.readString();
        this.label = in.readString();
        this.door = in.readString();
        this.externalRef = in.readString();
        // createTypedArrayList returns null when a null list was written, so the check below keeps
        // users non-null.
        this.users = in.createTypedArrayList(ITUser.CREATOR);
        if (this.users == null) {
            this.users = new ArrayList<>();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.label);
        dest.writeString(this.door);
        dest.writeString(this.externalRef);
        // A null users list is written as a null marker, which the reading side turns into an
        // empty list.
        dest.writeTypedList(this.users);
    }
}

/*
 * Moves an address through a Parcel. writeToParcel writes the seven strings and then the location,
 * and the Parcel constructor reads them back in that order. A null location is replaced by a fresh
 * ITLocation, so after unparcelling location is never null.
 */
package eu.dalbetix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A postal address with its geographic location. JSON keys are the field names.
 */
public class ITAddress implements Parcelable {
    /**
     * Android finds this field by name to rebuild an ITAddress from a Parcel, through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ITAddress> CREATOR = new Parcelable.Creator<ITAddress>() {
        @Override
        public ITAddress createFromParcel(Parcel source) {
            return new ITAddress(source);
        }

        @Override
        public ITAddress[] newArray(int size) {
            return new ITAddress[size];
        }
    };

    public String streetNumber;
    public String street;
    public String complement;
    public String postalCode;
    public String city;
    public String region;
    public String country;
    /**
     * Starts as an invalid location, never null unless the JSON says "location": null.
     */
    public ITLocation location = new ITLocation();

    public ITAddress() {
    }

    protected ITAddress(Parcel in) {
        this.streetNumber = in.readString();
        this.street = in.readString();
        this.complement = in.readString();
        this.postalCode = in.readString();
        this.city = in.readString();
        this.region = in.readString();
        this.country = in.readString();
        // readParcelable returns null when a null location was written, for example after JSON
        // "location": null.
        ITLocation location = in.readParcelable(ITLocation.class.getClassLoader());
        this.location = location != null ? location : new ITLocation();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.streetNumber);
        dest.writeString(this.street);
        dest.writeString(this.complement);
        dest.writeString(this.postalCode);
        dest.writeString(this.city);
        dest.writeString(this.region);
        dest.writeString(this.country);
        // Must stay last to match the read order; writeParcelable records a null location as a
        // marker that reads back as null.
        dest.writeParcelable(this.location, flags);
    }
}

/*
 * Moves an equipment's six string fields through a Parcel. writeToParcel and the Parcel
 * constructor use the same field order, and any field may be null because writeString and
 * readString carry null.
 */
package eu.dalbetix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An equipment a device can be installed on. JSON keys are the field names.
 */
public class ITEquipment implements Parcelable {
    /**
     * Android finds this field by name to rebuild an ITEquipment; newArray backs typed arrays of
     * them.
     */
    public static final Parcelable.Creator<ITEquipment> CREATOR = new Parcelable.Creator<ITEquipment>() {
        @Override
        public ITEquipment createFromParcel(Parcel source) {
            return new ITEquipment(source);
        }

        @Override
        public ITEquipment[] newArray(int size) {
            return new ITEquipment[size];
        }
    };

    public String id;
    public String label;
    public String brand;
    public String model;
    public String serialNumber;
    public String externalRef;

    public ITEquipment() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
     * every value into the wrong field.
     */
    protected ITEquipment(Parcel in) {
        this.id = in.readString();
        this.label = in.readString();
        this.brand = in.readString();
        this.model = in.readString();
        this.serialNumber = in.readString();
        this.externalRef = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.label);
        dest.writeString(this.brand);
        dest.writeString(this.model);
        dest.writeString(this.serialNumber);
        dest.writeString(this.externalRef);
    }
}

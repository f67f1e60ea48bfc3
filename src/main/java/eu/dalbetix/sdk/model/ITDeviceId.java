package eu.dalbetix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The id pattern of a device type. A full id is brandPrefix + short id, and a short id is the
 * short prefix + variableSize characters, left-padded with placeholderChar. prefix is the full
 * prefix (brandPrefix + short prefix). Example: brandPrefix "urn:intent:", prefix
 * "urn:intent:123_", so "urn:intent:123_0A1B2C3D" has the short id "123_0A1B2C3D".
 * JSON: {"prefix", "brandPrefix", "regex", "variableSize", "placeholderChar"}.
 */
public class ITDeviceId implements Parcelable {
    public static final Parcelable.Creator<ITDeviceId> CREATOR = new Parcelable.Creator<ITDeviceId>() {
        @Override
        public ITDeviceId createFromParcel(Parcel source) {
            return new ITDeviceId(source);
        }

        @Override
        public ITDeviceId[] newArray(int size) {
            return new ITDeviceId[size];
        }
    };

    public String prefix = "";
    public String brandPrefix = "";
    /**
     * Matches a whole full id (String.matches).
     */
    public String regex = "";
    public int variableSize;
    public String placeholderChar = "0";

    public ITDeviceId() {
    }

    protected ITDeviceId(Parcel in) {
        this.prefix = nonNull(in.readString());
        this.brandPrefix = nonNull(in.readString());
        this.regex = nonNull(in.readString());
        this.variableSize = in.readInt();
        this.placeholderChar = nonNull(in.readString());
    }

    /**
     * The brand part of the prefix; never null.
     */
    public String getBrandPrefix() {
        return nonNull(brandPrefix);
    }

    /**
     * The prefix without its leading brand prefix; never null.
     */
    public String getShortPrefix() {
        String fullPrefix = nonNull(prefix);
        String brand = getBrandPrefix();
        return fullPrefix.startsWith(brand) ? fullPrefix.substring(brand.length()) : fullPrefix;
    }

    /**
     * The id without its leading brand prefix ("" for null), so that
     * getBrandPrefix() + getShortId(id) gives id back for an id that starts with the brand prefix.
     */
    public String getShortId(String fullId) {
        if (fullId == null) {
            return "";
        }
        String brand = getBrandPrefix();
        return !brand.isEmpty() && fullId.startsWith(brand) ? fullId.substring(brand.length()) : fullId;
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.prefix);
        dest.writeString(this.brandPrefix);
        dest.writeString(this.regex);
        dest.writeInt(this.variableSize);
        dest.writeString(this.placeholderChar);
    }
}

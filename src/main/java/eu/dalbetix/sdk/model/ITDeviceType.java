package eu.dalbetix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A kind of device. JSON: {"fullName", "label", "vendor", "idPattern": ITDeviceId,
 * "outputs": [ITDeviceOutput], "scanTags": [{"type", "decoder": {"type", "url"}}]}.
 */
public class ITDeviceType implements Parcelable {
    public static final Parcelable.Creator<ITDeviceType> CREATOR = new Parcelable.Creator<ITDeviceType>() {
        @Override
        public ITDeviceType createFromParcel(Parcel source) {
            return new ITDeviceType(source);
        }

        @Override
        public ITDeviceType[] newArray(int size) {
            return new ITDeviceType[size];
        }
    };

    /**
     * Unique name, matched against a device's type name and a task's infos.deviceType.
     */
    public String fullName;
    public String label;
    public String vendor;
    /**
     * Never null on a new instance.
     */
    public ITDeviceId idPattern = new ITDeviceId();
    /**
     * May be null.
     */
    public List<ITDeviceOutput> outputs;
    /**
     * May be null.
     */
    public List<ScanTag> scanTags;

    public ITDeviceType() {
    }

    protected ITDeviceType(Parcel in) {
        this.fullName = in.readString();
        this.label = in.readString();
        this.vendor = in.readString();
        ITDeviceId idPattern = in.readParcelable(ITDeviceId.class.getClassLoader());
        this.idPattern = idPattern != null ? idPattern : new ITDeviceId();
        this.outputs = in.createTypedArrayList(ITDeviceOutput.CREATOR);
        this.scanTags = in.createTypedArrayList(ScanTag.CREATOR);
    }

    /**
     * The label, else the full name, else ""; never null.
     */
    public String getLabel() {
        if (label != null && !label.isEmpty()) {
            return label;
        }
        return fullName != null ? fullName : "";
    }

    public boolean hasScanTag(String type) {
        return getScanTag(type) != null;
    }

    /**
     * The first scan tag of this type ("qrcode"), or null.
     */
    public ScanTag getScanTag(String type) {
        if (scanTags != null && type != null) {
            for (ScanTag scanTag : scanTags) {
                if (scanTag != null && type.equals(scanTag.type)) {
                    return scanTag;
                }
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fullName);
        dest.writeString(this.label);
        dest.writeString(this.vendor);
        dest.writeParcelable(this.idPattern, flags);
        dest.writeTypedList(this.outputs);
        dest.writeTypedList(this.scanTags);
    }

    /**
     * A kind of tag printed on the device ("qrcode") and how to turn its content into a device
     * id.
     */
    public static class ScanTag implements Parcelable {
        public static final Parcelable.Creator<ScanTag> CREATOR = new Parcelable.Creator<ScanTag>() {
            @Override
            public ScanTag createFromParcel(Parcel source) {
                return new ScanTag(source);
            }

            @Override
            public ScanTag[] newArray(int size) {
                return new ScanTag[size];
            }
        };

        public String type;
        /**
         * May be null: the content is then the device id itself.
         */
        public Decoder decoder;

        public ScanTag() {
        }

        protected ScanTag(Parcel in) {
            this.type = in.readString();
            this.decoder = in.readParcelable(Decoder.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.type);
            dest.writeParcelable(this.decoder, flags);
        }

        /**
         * With type "url", the content is decoded by a GET on url, where "{content}" stands for
         * the URL-encoded content. A relative url is relative to the API base URL.
         */
        public static class Decoder implements Parcelable {
            public static final String CONTENT_PLACEHOLDER = "{content}";

            public static final Parcelable.Creator<Decoder> CREATOR = new Parcelable.Creator<Decoder>() {
                @Override
                public Decoder createFromParcel(Parcel source) {
                    return new Decoder(source);
                }

                @Override
                public Decoder[] newArray(int size) {
                    return new Decoder[size];
                }
            };

            public String type;
            public String url;

            public Decoder() {
            }

            protected Decoder(Parcel in) {
                this.type = in.readString();
                this.url = in.readString();
            }

            /**
             * url with every "{content}" replaced by the UTF-8 URL-encoded content (space as
             * "%20"); null when there is no url.
             */
            public String getDecodeUrl(String content) {
                if (url == null) {
                    return null;
                }
                String encoded;
                try {
                    // URLEncoder writes spaces as "+"; "%20" reads back as a space in a path too.
                    encoded = URLEncoder.encode(content != null ? content : "", "UTF-8").replace("+", "%20");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported
                    throw new IllegalStateException(e);
                }
                return url.replace(CONTENT_PLACEHOLDER, encoded);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.type);
                dest.writeString(this.url);
            }
        }
    }
}

/*
 * Models one notification category with its email addresses and push devices, read from JSON and
 * passed between Android components by Parcel. Enum fields cross the Parcel as their constant
 * names and are rebuilt with valueOf; a null enum is written as a null string and comes back as
 * null. The arrays go through createStringArray and createTypedArray, which return null for a null
 * array. Because of that, the difference between not offered (null) and offered but off (empty)
 * survives a round trip. Each PushToken element is written and read through its own CREATOR.
 */
package eu.dalbetix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The notification channels of one category. JSON:
 * {"category": "TASKS", "emails": [...], "push": [{"platform", "deviceToken", "gcmToken"}]}.
 * A null array means the channel is not offered; an empty array means offered and off.
 */
public class ITSubscription implements Parcelable {
    public static final Parcelable.Creator<ITSubscription> CREATOR = new Parcelable.Creator<ITSubscription>() {
        @Override
        public ITSubscription createFromParcel(Parcel source) {
            return new ITSubscription(source);
        }

        @Override
        public ITSubscription[] newArray(int size) {
            return new ITSubscription[size];
        }
    };

    public Category category;
    public String[] emails;
    public PushToken[] push;

    public ITSubscription() {
    }

    protected ITSubscription(Parcel in) {
        String category = in.readString();
        // valueOf throws IllegalArgumentException when the string is not a Category constant name,
        // so only names written by writeToParcel should reach this line.
        this.category = category != null ? Category.valueOf(category) : null;
        this.emails = in.createStringArray();
        this.push = in.createTypedArray(PushToken.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.category != null ? this.category.name() : null);
        dest.writeStringArray(this.emails);
        // The flags are passed on to each PushToken's writeToParcel.
        dest.writeTypedArray(this.push, flags);
    }

    /**
     * Notification categories; the JSON value is the constant name.
     */
    public enum Category implements Parcelable {
        TASKS,
        DEVICE_ALERTS,
        REPORTS;

        public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
            @Override
            public Category createFromParcel(Parcel source) {
                // Reads the name written by writeToParcel below. A null name makes valueOf throw
                // NullPointerException, and an unknown one IllegalArgumentException.
                return Category.valueOf(source.readString());
            }

            @Override
            public Category[] newArray(int size) {
                return new Category[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name());
        }
    }

    /**
     * Push platforms; the JSON value is the constant name.
     */
    public enum Platform {
        ANDROID
    }

    /**
     * One device registered for push notifications.
     */
    public static class PushToken implements Parcelable {
        public static final Parcelable.Creator<PushToken> CREATOR = new Parcelable.Creator<PushToken>() {
            @Override
            public PushToken createFromParcel(Parcel source) {
                return new PushToken(source);
            }

            @Override
            public PushToken[] newArray(int size) {
                return new PushToken[size];
            }
        };

        public Platform platform;
        public String deviceToken;
        public String gcmToken;

        public PushToken() {
        }

        /**
         * Sets all three fields at once. Any of them may be null, and a null platform is parcelled
         * as a null string.
         */
        public PushToken(Platform platform, String deviceToken, String gcmToken) {
            this.platform = platform;
            this.deviceToken = deviceToken;
            this.gcmToken = gcmToken;
        }

        protected PushToken(Parcel in) {
            String platform = in.readString();
            // Uses the same name mapping as category: null stays null, and any other string must
            // be a Platform constant.
            this.platform = platform != null ? Platform.valueOf(platform) : null;
            this.deviceToken = in.readString();
            this.gcmToken = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.platform != null ? this.platform.name() : null);
            dest.writeString(this.deviceToken);
            dest.writeString(this.gcmToken);
        }
    }
}

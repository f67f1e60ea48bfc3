/*
 * Holds a user account read from JSON by field name and moved by Parcel, plus two derived views: a
 * display name and the parent of the dotted domain. The Parcel constructor reads the nine fields
 * in writeToParcel's order. It also replaces null role lists with empty ones, so both lists are
 * non-null after unparcelling.
 */
package eu.dalbetix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A user account. JSON keys are the field names.
 */
public class ITUser implements Parcelable {
    public static final Parcelable.Creator<ITUser> CREATOR = new Parcelable.Creator<ITUser>() {
        @Override
        public ITUser createFromParcel(Parcel source) {
            return new ITUser(source);
        }

        @Override
        public ITUser[] newArray(int size) {
            return new ITUser[size];
        }
    };

    public String username;
    public String firstName;
    public String lastName;
    public String email;
    public String phone;
    public String mobile;
    /**
     * Dotted domain, most specific first, for example "acme.dalbetix".
     */
    public String domain;
    public List<String> entityRoles = new ArrayList<>();
    public List<String> userRoles = new ArrayList<>();

    public ITUser() {
    }

    protected ITUser(Parcel in) {
        this.username = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.mobile = in.readString();
        this.domain = in.readString();
        this.entityRoles = in.createStringArrayList();
        this.userRoles = in.createStringArrayList();
        if (this.entityRoles == null) {
            this.entityRoles = new ArrayList<>();
        }
        if (this.userRoles == null) {
            this.userRoles = new ArrayList<>();
        }
    }

    /**
     * "first last" trimmed; the username when both names are empty; never null.
     */
    public String getFullName() {
        String first = firstName != null ? firstName.trim() : "";
        String last = lastName != null ? lastName.trim() : "";
        // Each part is trimmed and then the joined string is trimmed, which drops the middle space
        // when one name is missing. For example, first "Ann" with last null gives "Ann", and two
        // blank names give "", which falls back to username.
        String fullName = (first + " " + last).trim();
        if (fullName.isEmpty()) {
            // username may itself be empty, so the result can still be an empty string.
            fullName = username != null ? username : "";
        }
        return fullName;
    }

    /**
     * The domain one level up: the part after the first '.', for example "dalbetix" for
     * "acme.dalbetix". Null when the domain is empty or has no parent.
     */
    public String getParentDomain() {
        if (domain == null) {
            return null;
        }
        int dot = domain.indexOf('.');
        // Only the first dot counts, so "a.b.c" gives "b.c". "acme." has a trailing dot and gives
        // null, and "acme" has no dot and also gives null.
        if (dot < 0 || dot == domain.length() - 1) {
            return null;
        }
        return domain.substring(dot + 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.username);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.mobile);
        dest.writeString(this.domain);
        dest.writeStringList(this.entityRoles);
        dest.writeStringList(this.userRoles);
    }
}

/*
 * Holds a latitude/longitude pair built from an Android Location, a Parcel or JSON, and computes
 * haversine distances between pairs. distanceFrom calls isValid on both points first, so NaN,
 * infinite, out-of-range or (0, 0) coordinates give NaN instead of a distance. The nested
 * Deserializer starts from a default instance, so absent members leave the (0, 0) value that
 * isValid rejects.
 */
package eu.dalbetix.sdk.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * A geographic point in degrees. JSON: {"lat": ..., "lng": ...}. The default (0, 0) is invalid.
 */
public class ITLocation implements Parcelable {
    public static final Parcelable.Creator<ITLocation> CREATOR = new Parcelable.Creator<ITLocation>() {
        @Override
        public ITLocation createFromParcel(Parcel source) {
            return new ITLocation(source);
        }

        @Override
        public ITLocation[] newArray(int size) {
            return new ITLocation[size];
        }
    };

    /**
     * Mean earth radius in metres, used by distanceFrom.
     */
    private static final double EARTH_RADIUS = 6371008.8;

    public double lat;
    public double lng;

    public ITLocation() {
    }

    public ITLocation(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * A null location (no fix yet) gives an invalid location (NaN coordinates).
     */
    public ITLocation(Location location) {
        if (location != null) {
            this.lat = location.getLatitude();
            this.lng = location.getLongitude();
        } else {
            this.lat = Double.NaN;
            this.lng = Double.NaN;
        }
    }

    /**
     * Reads lat then lng, the order writeToParcel writes them; changing only one side would swap
     * the coordinates.
     */
    protected ITLocation(Parcel in) {
        this.lat = in.readDouble();
        this.lng = in.readDouble();
    }

    /**
     * Both coordinates finite and in range, and not both 0 (the "unset" value).
     */
    public boolean isValid() {
        // Only the exact pair (0, 0) counts as unset, so (0, 12.5) is valid, while (91, 10) fails
        // the latitude range.
        return !Double.isNaN(lat) && !Double.isInfinite(lat)
                && !Double.isNaN(lng) && !Double.isInfinite(lng)
                && lat >= -90 && lat <= 90
                && lng >= -180 && lng <= 180
                && !(lat == 0 && lng == 0);
    }

    /**
     * Great-circle distance in metres (haversine). NaN when either location is missing or
     * invalid.
     */
    public float distanceFrom(ITLocation other) {
        if (other == null || !isValid() || !other.isValid()) {
            return Float.NaN;
        }
        double lat1 = Math.toRadians(lat);
        double lat2 = Math.toRadians(other.lat);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(other.lng - lng);
        // a is the haversine term. For two points one degree of latitude apart on one meridian,
        // dLat is about 0.01745 rad, a is about 7.6e-5, c is about 0.01745, and the result is
        // roughly 111,195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Clamping 1 - a at 0 keeps sqrt from returning NaN when rounding pushes a slightly above
        // 1, as can happen for nearly antipodal points.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(Math.max(0, 1 - a)));
        return (float) (EARTH_RADIUS * c);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
    }

    @Override
    public String toString() {
        return "ITLocation{lat=" + lat + ", lng=" + lng + "}";
    }

    /**
     * Reads {"lat": ..., "lng": ...}. Missing, null or unreadable values stay 0 (invalid).
     * Values may also be strings such as "NaN".
     */
    public static class Deserializer implements JsonDeserializer<ITLocation> {
        public Deserializer() {
        }

        @Override
        public ITLocation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            ITLocation location = new ITLocation();
            if (json != null && json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();
                location.lat = readDouble(object, "lat", location.lat);
                location.lng = readDouble(object, "lng", location.lng);
            }
            return location;
        }

        /**
         * getAsDouble also parses string primitives, so "12.5" or "NaN" are accepted. A
         * non-numeric string or a boolean throws NumberFormatException, and the default is kept.
         */
        private static double readDouble(JsonObject object, String name, double defaultValue) {
            JsonElement element = object.get(name);
            if (element != null && element.isJsonPrimitive()) {
                try {
                    return element.getAsDouble();
                } catch (NumberFormatException ignored) {
                }
            }
            return defaultValue;
        }
    }
}

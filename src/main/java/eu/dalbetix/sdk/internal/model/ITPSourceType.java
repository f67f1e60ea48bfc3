package eu.dalbetix.sdk.internal.model;

import android.support.annotation.NonNull;

/**
 * Kind of source that produced a data stream, read from the stream id prefix (for example
 * "human:jdupont" or "sensor:abc").
 */
public enum ITPSourceType {
    HUMAN,
    UNKNOWN;

    private static final String PREFIX_HUMAN = "human";

    /**
     * A stream id starting with "human" gives HUMAN; any other id, or null, gives UNKNOWN.
     */
    @NonNull
    public static ITPSourceType fromStream(String stream) {
        if (stream != null && stream.startsWith(PREFIX_HUMAN)) {
            return HUMAN;
        }
        return UNKNOWN;
    }
}

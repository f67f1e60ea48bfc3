// Stand-in for Google Play services' LocationRequest (smallest displacement).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private float mSmallestDisplacement;

    public LocationRequest() {
    }

    /**
     * Every request gets the platform's providers, so the priority is not kept.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /**
     * Updates are delivered only after the phone moved at least this many metres.
     */
    public LocationRequest setSmallestDisplacement(float smallestDisplacementMeters) {
        mSmallestDisplacement = smallestDisplacementMeters;
        return this;
    }

    public float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }
}

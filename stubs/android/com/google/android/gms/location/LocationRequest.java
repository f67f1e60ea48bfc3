// Stand-in for Google Play services' LocationRequest (priority and smallest displacement).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private float mSmallestDisplacement;

    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public int getPriority() {
        return mPriority;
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

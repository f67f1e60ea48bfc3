// Stand-in for Google Play services Analytics' GoogleAnalytics (no analytics is sent anywhere).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * @param configResId the tracker's XML configuration (not read here)
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

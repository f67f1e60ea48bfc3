// Stand-in for Google Maps' GoogleMap: draws nothing, records the markers and the last camera update.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private CameraUpdate mCameraUpdate;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        mMarkers.add(options);
        return new Marker(options);
    }

    public void animateCamera(CameraUpdate update) {
        mCameraUpdate = update;
    }

    /**
     * The options of every marker added, in order (stand-in only, for inspection).
     */
    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    /**
     * The last camera update given to animateCamera, or null (stand-in only, for inspection).
     */
    public CameraUpdate getCameraUpdate() {
        return mCameraUpdate;
    }
}

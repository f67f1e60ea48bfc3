// Stand-in for Google Maps' GoogleMap: draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    GoogleMap() {
    }

    /**
     * The options are ignored and nothing is drawn, unlike Google Maps, which adds the marker to
     * the map.
     */
    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    public void animateCamera(CameraUpdate update) {
    }
}

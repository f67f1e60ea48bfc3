// Stand-in for Google Maps' MarkerOptions: nothing is drawn, so the options are not kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}

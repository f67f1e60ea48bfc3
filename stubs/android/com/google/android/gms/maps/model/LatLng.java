// Stand-in for Google Maps' LatLng: a map position (nothing is drawn, so it is not kept).
package com.google.android.gms.maps.model;

public final class LatLng {
    public LatLng(double latitude, double longitude) {
    }
}

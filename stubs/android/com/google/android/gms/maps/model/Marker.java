// Stand-in for Google Maps' Marker: a marker added to a GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    public Marker() {
    }
}

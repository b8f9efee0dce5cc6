// Stand-in for the Google Maps Android API's Marker: a marker on the stand-in map; tests read
// where it is.
package com.google.android.gms.maps.model;

/**
 * A marker added to a map.
 */
public final class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }
}

// Stand-in for the Google Maps Android API's MarkerOptions: what a marker is made of.
package com.google.android.gms.maps.model;

/**
 * Position, icon and snippet of a marker to add.
 */
public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;
    String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}

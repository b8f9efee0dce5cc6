// Stand-in for the Google Maps Android API's BitmapDescriptor: a marker image (the stand-in map
// draws nothing, so it only names the image resource).
package com.google.android.gms.maps.model;

/**
 * A marker icon.
 */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

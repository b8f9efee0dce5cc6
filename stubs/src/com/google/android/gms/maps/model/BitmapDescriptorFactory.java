// Stand-in for the Google Maps Android API's BitmapDescriptorFactory: makes marker icons.
package com.google.android.gms.maps.model;

/**
 * Makes marker icons from images.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

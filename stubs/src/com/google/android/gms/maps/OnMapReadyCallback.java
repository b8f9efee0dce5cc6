// Stand-in for the Google Maps Android API's OnMapReadyCallback: told when the map can be used.
package com.google.android.gms.maps;

/**
 * Receives the map once it is ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

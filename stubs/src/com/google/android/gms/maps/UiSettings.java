// Stand-in for the Google Maps Android API's UiSettings: the stand-in map draws no controls, so the
// settings change nothing.
package com.google.android.gms.maps;

/**
 * The map's on-screen controls.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}

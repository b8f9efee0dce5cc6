// Stand-in for the Google Maps Android API's GoogleMapOptions: the stand-in map looks the same in
// every mode, so the options only chain.
package com.google.android.gms.maps;

/**
 * Options of a map fragment.
 */
public final class GoogleMapOptions {

    public GoogleMapOptions liteMode(boolean enabled) {
        return this;
    }
}

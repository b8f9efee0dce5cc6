// Stand-in for Google Play services' ConnectionResult: the reason a client failed to connect (the
// stand-in client always connects, so none is made).
package com.google.android.gms.common;

/**
 * Why a Google API client could not connect.
 */
public final class ConnectionResult {

    private ConnectionResult() {
    }
}

// Stand-in for Google Play services' Scope: an OAuth scope (the stand-in sign-in asks for none).
package com.google.android.gms.common.api;

/**
 * An OAuth scope.
 */
public final class Scope {

    private Scope() {
    }
}

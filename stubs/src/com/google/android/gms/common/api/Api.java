// Stand-in for Google Play services' Api: names an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

/**
 * A Google API, with options of type O.
 */
public final class Api<O> {
}

// Stand-in for Google Play services' Result: the result type of a PendingResult.
package com.google.android.gms.common.api;

/**
 * Result of a Google API call.
 */
public interface Result {
}

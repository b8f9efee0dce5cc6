// Stand-in for Google Play services' ResultCallback: told the result of a PendingResult.
package com.google.android.gms.common.api;

/**
 * Receives a result on the main thread.
 */
public interface ResultCallback<R extends Result> {

    void onResult(R result);
}

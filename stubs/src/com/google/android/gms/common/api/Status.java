// Stand-in for Google Play services' Status: the result of a call that returns no data.
package com.google.android.gms.common.api;

/**
 * Status of a call; code 0 is success.
 */
public final class Status implements Result {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }
}

// Stand-in for the Facebook Android SDK's FacebookSdk: the stand-in login needs no app id, so
// initialisation does nothing.
package com.facebook;

import android.content.Context;

/**
 * Entry point of the stand-in SDK.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        // Nothing to set up.
    }
}

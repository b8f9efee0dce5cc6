// Stand-in for the Conekta Android SDK's Conekta: keeps the public key; the stand-in tokenizer
// collects no device data.
package io.conekta.conektasdk;

import android.app.Activity;

/**
 * Setup of the Conekta client.
 */
public final class Conekta {

    private static String publicKey;

    private Conekta() {
    }

    public static void setPublicKey(String key) {
        publicKey = key;
    }

    public static void collectDevice(Activity activity) {
        // No device fingerprint in the stand-in.
    }
}

// Stand-in for Google Play services' GoogleSignInAccount: the one stand-in account, whose id token
// the backend stand-in accepts.
package com.google.android.gms.auth.api.signin;

/**
 * The signed-in Google account.
 */
public class GoogleSignInAccount {

    private static final String STAND_IN_ID_TOKEN = "google-stand-in-id-token";

    public String getIdToken() {
        return STAND_IN_ID_TOKEN;
    }
}

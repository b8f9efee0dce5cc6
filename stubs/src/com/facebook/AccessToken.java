// Stand-in for the Facebook Android SDK's AccessToken: holds the current token, which the stand-in
// login sets ("facebook-stand-in-access-token", accepted by the backend stand-in) and logOut clears.
package com.facebook;

/**
 * The access token of the current Facebook login, if any.
 */
public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}

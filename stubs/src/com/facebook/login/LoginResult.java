// Stand-in for the Facebook Android SDK's LoginResult: what a successful login hands to its
// callback (the app reads nothing from it; the token is AccessToken.getCurrentAccessToken()).
package com.facebook.login;

/**
 * Result of a successful stand-in login.
 */
public class LoginResult {

    LoginResult() {
    }
}

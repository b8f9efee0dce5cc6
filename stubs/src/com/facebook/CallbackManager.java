// Stand-in for the Facebook Android SDK's CallbackManager: an activity hands its results to it, and
// a stand-in login result reaches the FacebookCallback registered through LoginManager.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

/**
 * Routes activity results to the login callback registered with it.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new LoginManager.LoginCallbackManager();
        }
    }
}

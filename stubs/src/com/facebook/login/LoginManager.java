// Stand-in for the Facebook Android SDK's LoginManager: a login (started by the LoginButton) signs
// in at once as the one stand-in account: it sets the current AccessToken (token
// "facebook-stand-in-access-token", accepted by the backend stand-in) and Profile, then hands the
// activity a login result, which its CallbackManager passes to the registered FacebookCallback.
// logOut clears the token and the profile.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Logs the stand-in account in and out.
 */
public class LoginManager {

    /**
     * Request code of a login result; the real SDK uses the same one, so the app's own codes
     * (RC_SIGN_IN = 9001) stay apart.
     */
    private static final int REQUEST_CODE_LOGIN = 0xface;
    private static final String STAND_IN_TOKEN = "facebook-stand-in-access-token";

    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((LoginCallbackManager) callbackManager).callback = callback;
    }

    /**
     * Signs in as the stand-in account on the main thread and delivers the result to the
     * activity's onActivityResult, as the real login screen does when it closes.
     */
    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(new AccessToken(STAND_IN_TOKEN));
                Profile.setCurrentProfile(new Profile());
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                            int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, REQUEST_CODE_LOGIN, Activity.RESULT_OK, new Intent());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot deliver the login result", e);
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * The CallbackManager that CallbackManager.Factory creates: it holds the login callback.
     */
    public static class LoginCallbackManager implements CallbackManager {

        private FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE_LOGIN) {
                return false;
            }
            if (callback != null) {
                if (resultCode == Activity.RESULT_OK && AccessToken.getCurrentAccessToken() != null) {
                    callback.onSuccess(new LoginResult());
                } else {
                    callback.onCancel();
                }
            }
            return true;
        }
    }
}

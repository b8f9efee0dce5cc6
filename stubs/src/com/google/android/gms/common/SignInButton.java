// Stand-in for Google Play services' SignInButton: a plain Button; the activity's click listener
// starts the sign-in.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;

/**
 * The "Sign in with Google" button.
 */
public class SignInButton extends Button {

    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The stand-in button keeps its layout size.
     */
    public void setSize(int size) {
    }

    /**
     * The stand-in button looks the same for every scope.
     */
    public void setScopes(Scope[] scopes) {
    }
}

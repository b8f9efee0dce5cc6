package com.lannenia.yovoy.util;

import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Asks for a runtime permission through ActivityCompat. The answer arrives at the activity's
 * onRequestPermissionsResult with the given request code.
 */
public class PermissionUtils {

    /**
     * finishActivity is accepted for the callers' form; the request itself does not use it.
     */
    public static void requestPermission(AppCompatActivity activity, int requestId,
                                         String permission, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }
}

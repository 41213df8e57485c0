/*
 * Maps the state of a runtime permission to exactly one listener callback. Granted, or below API
 * 23, gives onPermissionGranted. If an Activity can be found and Android asks for a rationale, the
 * result is onPermissionPreviouslyDenied. Otherwise the first request recorded in
 * SharedPrefsHelper gives onPermissionAsk and every later one gives onPermissionDisabled.
 */
package com.fenvalor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.core.app.ActivityCompat;

public class PermissionUtils {

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.M)
    public static boolean shouldAskPermission() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * True only on API 23 or higher when the permission is not yet granted.
     */
    private static boolean shouldAskPermission(Context context, String permission) {
        if (shouldAskPermission()) {
            int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static void checkPermission(Context context, String permission, PermissionAskListener listener) {
        if (shouldAskPermission(context, permission)) {
            // Always true at this point, because shouldAskPermission already required API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Activity currentActivity = Utils.getActivityFromContext(context);
                if (currentActivity != null) {
                    Log.d("currentActivity", "Alo Alo");
                }
                // Without an Activity the rationale check is skipped, so the decision falls to the
                // stored first-time flag.
                if (currentActivity != null && ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission)) {
                    listener.onPermissionPreviouslyDenied();
                } else {
                    if (SharedPrefsHelper.isFirstTimeAskingPermission(context, permission)) {
                        // The flag is cleared before the callback, so the next denied check
                        // reports onPermissionDisabled unless a rationale is requested.
                        SharedPrefsHelper.firstTimeAskingPermission(context, permission, false);
                        listener.onPermissionAsk();
                    } else {
                        listener.onPermissionDisabled();
                    }
                }
            }
        } else {
            listener.onPermissionGranted();
        }
    }

    public interface PermissionAskListener {
        void onPermissionAsk();

        void onPermissionPreviouslyDenied();

        void onPermissionDisabled();

        void onPermissionGranted();
    }
}

package com.fenvalor;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

class BuildUtil {

    // Android 12 blocks notification trampolines (services and receivers starting activities)
    // for apps that target it
    static boolean shouldDisableTrampolines(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S;
    }

    /**
     * Adds FLAG_IMMUTABLE from API 23 on. For example, FLAG_UPDATE_CURRENT becomes
     * FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE there; older versions keep the flags unchanged.
     */
    static int createIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}

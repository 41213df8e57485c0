/*
 * Small Android helpers: finishing an activity only if it is not already finishing, resolving a
 * raw sound resource by a validated name into an android.resource URI, and running a task on the
 * main thread either immediately or by posting it.
 */
package com.fenvalor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class OSUtils {

    public static void finishSafely(Activity activity) {
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    public static boolean isValidResourceName(String name) {
        // Accepts only lowercase resource-style names: "chime_2" passes, while "Chime" or "2chime"
        // return false, and null is rejected before matching.
        return name != null && name.matches("^[a-z_][a-z0-9_]*$");
    }

    public static Uri getSoundUri(Context context, String sound) {
        if (!isValidResourceName(sound)) {
            return null;
        }
        int soundId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        // getIdentifier returns 0 when no raw resource has that name.
        if (soundId == 0) {
            return null;
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
    }

    public static void runOnMainUIThread(Runnable runnable) {
        // On the main thread the task runs synchronously before this returns; from any other
        // thread it is queued and runs later.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}

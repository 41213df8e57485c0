/*
 * Broadcast receiver that hands any intent with extras to FenvalorSdkPushService.openNotification
 * inside SafeRunner. It also defines the extra keys that the other push classes read, such as
 * pushId and url.
 */
package com.fenvalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * @hide
 */
public class FenvalorPushReceiver extends BroadcastReceiver {
    final static String KEY_DEEPLINK = "deepLink";
    final static String KEY_PICTURE = "picture";
    public final static String KEY_PUSH_ID = "pushId";
    public final static String KEY_CLICK_URL = "url";
    public final static String KEY_BUTTON_ACTION_CLICK = "buttonActionUrl";
    final static String KEY_CLICK_TRACKING = "trackingClickUrl";
    final static String KEY_ADDITIONAL_DATA = "additionalData";
    public final static String KEY_ACTION = "action";
    /**
     * Unlike the other keys, this one is not final; its value is the default action URI.
     */
    static String KEY_DEFAULT_ACTION = "fenvalor://default";

    public void onReceive(final Context context, final Intent intent) {
        SafeRunner.run(new SafeRunner.SafeRunnable() {
            @Override
            public void run() throws Throwable {
                // Intents without extras are skipped before any notification is opened.
                if (intent.getExtras() == null) {
                    return;
                }
                FenvalorSdkPushService.openNotification(context, intent);
            }
        });
    }
}

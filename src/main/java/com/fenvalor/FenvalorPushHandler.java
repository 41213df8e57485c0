/*
 * Receives notification interaction broadcasts. Its public keys name the proc_type extra and its
 * click values for rating, carousel image and two buttons. Any intent with extras goes to
 * FenvalorSdkPushService.handleProcessNotification, and JSON parse errors are ignored.
 */
package com.fenvalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

public class FenvalorPushHandler extends BroadcastReceiver {
    public static final String KEY_TYPE_PROCESS_NOTIFICATION = "proc_type";
    public static final String HANDLE_RATING_CLICK = "click_rating";
    public static final String HANDLE_CAROUSEL_CLICK = "click_carousel_image";
    public static final String BUTTON_1_CLICK = "button1_click";
    public static final String BUTTON_2_CLICK = "button2_click";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without extras are dropped before any parsing.
        if (intent.getExtras() == null) return;

        try {
            FenvalorSdkPushService.handleProcessNotification(context, intent);
        } catch (JSONException ignore) {
        }
    }
}

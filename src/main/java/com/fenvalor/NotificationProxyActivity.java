/*
 * Short-lived activity that runs when a notification is tapped. It reads the notification extras,
 * brings the app forward, opens any attached URL or deep link, reports the click and clears the
 * notification, then finishes itself. There are three routes. Without registered lifecycle
 * callbacks, it launches the action intent and handles the extras itself. With callbacks and a
 * current activity, it hands the extras to FenvalorSdkPushService.openNotification. With callbacks
 * but no current activity, it behaves as in the first route.
 */
package com.fenvalor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenvalor.PushTemplate.Constants;

public class NotificationProxyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
        OSUtils.finishSafely(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        OSUtils.finishSafely(this);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            OSUtils.finishSafely(this);
            return;
        }
        // The processing runs through SuspendifyOnThread, with a second callback that finishes
        // this activity.
        SuspendifyOnThread.suspendifyOnThread(5, () -> processOpenedNotification(intent), () -> OSUtils.finishSafely(this));
    }

    private void processOpenedNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            OSUtils.finishSafely(this);
            return;
        }
        boolean isRegistered = ActivityLifecycleCallbacks.isRegistered();
        // This route does not consult the current activity; it starts the action intent directly.
        if (!isRegistered) {
            Intent actionIntent = FenvalorSdkPushService.getActionIntent(this);
            if (actionIntent != null) {
                // The extras are marked with asm_opened=true before being copied onto the launch
                // intent. CLEAR_TOP with SINGLE_TOP makes an existing instance of the target
                // receive onNewIntent instead of a new one being stacked, and NEW_TASK is set on
                // the launch as well.
                extras.putBoolean("asm_opened", true);
                actionIntent.putExtras(extras);
                actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                startActivity(actionIntent);
            }
            openUrlAndTrackIfPresent(extras);
            OSUtils.finishSafely(this);
            return;
        }
        Activity activity = ActivityLifecycleCallbacks.getCurrentActivity();
        if (activity != null) {
            // In this route the push service handles the extras, and this class does no URL,
            // tracking or cancel work itself.
            FenvalorSdkPushService.openNotification(getApplicationContext(), extras);
            OSUtils.finishSafely(this);
            return;
        }

        Intent actionIntent = FenvalorSdkPushService.getActionIntent(this);
        if (actionIntent != null) {
            extras.putBoolean("asm_opened", true);
            actionIntent.putExtras(extras);

            actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );

            startActivity(actionIntent);
        }
        openUrlAndTrackIfPresent(extras);
        OSUtils.finishSafely(this);
    }
    private void openUrlAndTrackIfPresent(Bundle extras) {
        // The "url" extra takes priority, and the deep link is used only when "url" is absent.
        String uriString = extras.getString("url");
        if (uriString == null) {
            String dl = extras.getString(Constants.DEEP_LINK_KEY);
            if (dl != null) uriString = dl;
        }
        if (!TextUtils.isEmpty(uriString)) {
            String finalUrl = uriString;
            // The view intent is posted to the main looper 400 ms later, after the action intent
            // has already been started above.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                startActivity(newIntent);
            }, 400);
        }

        String click = extras.getString(FenvalorPushReceiver.KEY_CLICK_TRACKING);
        if (!TextUtils.isEmpty(click)) {
            FenvalorSdk.handleTrackingUrl(getApplicationContext(), click);
        }

        FenvalorSdk.fireNotificationOpenedHandler(getApplicationContext(), extras);

        // getInt returns 0 when the key is missing, so 0 is treated as "no notification to
        // cancel".
        int id = extras.getInt(Constants.NOTIFICATION_ID, 0);
        if (id != 0) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(id);
        }
    }
}

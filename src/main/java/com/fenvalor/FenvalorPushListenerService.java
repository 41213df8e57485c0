/*
 * Background job that takes push intents through enqueueWork and passes their extras to
 * handleNotification on a new FenvalorSdkPushService.
 */
package com.fenvalor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

public class FenvalorPushListenerService extends JobIntentService {
    private static final String CLASS_NAME = FenvalorPushListenerService.class.getName();
    /**
     * A fixed id shared by all enqueued work, so every push is queued as a work item of the same
     * job.
     */
    private static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FenvalorPushListenerService.class, JOB_ID, work, false);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            if (intent == null) {
                Log.e("ERROR", "The intent cannot be null");
                return;
            }

            final Bundle extras = intent.getExtras();

            // An intent without extras is handled as a no-op.
            if (extras != null) {
                FenvalorSdkPushService fenvalorSdkPushService = new FenvalorSdkPushService();
                fenvalorSdkPushService.handleNotification(this, extras);
            }
        } catch (Throwable throwable) {
            // Any throwable is printed and swallowed so that a bad payload ends only this work
            // item.
            throwable.printStackTrace();
        }
    }
}

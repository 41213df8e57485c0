/*
 * Subclass of the push receiver that overrides its behavior: it only reads the push id extra
 * inside SafeRunner and does not open the notification the way the parent does.
 */
package com.fenvalor;

import android.content.Context;
import android.content.Intent;

/**
 * @hide
 */
public class FenvalorCancelReceiver extends FenvalorPushReceiver {

    public FenvalorCancelReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        SafeRunner.run(new SafeRunner.SafeRunnable() {
            @Override
            public void run() throws Throwable {
                intent.getStringExtra(FenvalorPushReceiver.KEY_PUSH_ID);
            }
        });
    }
}

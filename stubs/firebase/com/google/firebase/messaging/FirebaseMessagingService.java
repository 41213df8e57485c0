// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no registry here serves.
// Only what the SDK extends: an Android Service that is handed incoming messages and new tokens.
// Compiled with the SDK, left out of its jar.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds nothing, unlike Firebase's binder.
        return null;
    }
}

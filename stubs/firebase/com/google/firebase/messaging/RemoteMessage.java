// Stand-in for Firebase Cloud Messaging's RemoteMessage, which no registry here serves:
// a message made from its data map. Compiled with the SDK, left out of its jar.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        // Null data stays null, unlike Firebase.
        return data;
    }
}

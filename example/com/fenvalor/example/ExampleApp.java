package com.fenvalor.example;

import android.app.Application;
import android.os.Bundle;

import com.fenvalor.FenvalorSdk;

/** The example app: starts the SDK once, as every app does in its Application */
public class ExampleApp extends Application {
    /**
     * Used both to start the SDK and to build the inbox, so the two use the same portal.
     */
    static final String PORTAL_ID = "33167";

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any screen uses the SDK, since the context and helpers are only set
        // here.
        FenvalorSdk sdk = FenvalorSdk.init(this, PORTAL_ID, "564890637");
        sdk.setCustomerId("customer-1");
        sdk.setNotificationOpenedHandler(new OpenedHandler());
        // Held in a static field only, so it must be set again in every process.
        sdk.setPushUrlCallback(url -> System.out.println("push url: " + url));
    }

    /** Kept by class name: the SDK makes one when a push is opened */
    public static class OpenedHandler implements FenvalorSdk.OSNotificationOpenedHandler {
        @Override
        public void notificationOpened(Bundle notification) {
            System.out.println("opened: " + notification.getString("title"));
        }
    }
}

/*
 * Runs the example app once from start to finish under Robolectric. A class-wide setup starts the
 * CdpStandIn server and points every Retrofit service at it through the host system property. The
 * single test opens the activity and waits for the SDK to store a uid. It then delivers a data
 * push through the Firebase messaging service, runs the queued job by hand and taps the resulting
 * notification. Last, it waits until the server has seen the click and the inbox load has
 * succeeded.
 */
package com.fenvalor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.fenvalor.AppInbox.AppInbox;
import com.fenvalor.example.ExampleActivity;
import com.fenvalor.example.ExampleApp;
import com.fenvalor.standin.CdpStandIn;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs the example app under Robolectric, which plays Android, against the stand-in back end; this
 * class plays the user, Firebase and Android's job scheduler
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class, shadows = PushNotificationTest.EnqueuedWork.class)
public class ExampleRun {
    /**
     * Static, so one server serves every test in the class; it starts before all of them and stops
     * after them.
     */
    private static CdpStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new CdpStandIn();
        // RetrofitClientInstance.host reads this property every time a Retrofit is created, so it
        // must be set before the SDK creates its services.
        System.setProperty(RetrofitClientInstance.HOST_PROPERTY, backend.start());
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.stop();
    }

    @Test
    public void run() throws Exception {
        // Granted up front so that posting notifications is allowed in this run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // getUid reads a saved preference that stays empty until the token registration started in
        // onCreate has stored it, so the test polls instead of reading it once.
        BackendTest.await(() -> !FenvalorSdk.getInstance().getUid().isEmpty());
        System.out.println("uid: " + FenvalorSdk.getInstance().getUid());

        Map<String, String> data = new HashMap<>();
        data.put("pushId", "push-1");
        data.put("title", "Winter sale");
        data.put("body", "20% off everything");
        data.put("url", "https://shop.example/sale");
        // The click beacon points at the server's /tracking/click path, so the await below can see
        // it being hit.
        data.put("trackingClickUrl", backend.getBaseUrl() + "tracking/click?push_id=push-1");
        Robolectric.buildService(FenvalorSdkPushService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The test acts as the job scheduler: it removes the enqueued Intent from
        // EnqueuedWork.work by the listener service's class name and hands it to onHandleWork
        // directly.
        Intent work = PushNotificationTest.EnqueuedWork.work.remove(FenvalorPushListenerService.class.getName());
        Robolectric.buildService(FenvalorPushListenerService.class).create().get().onHandleWork(work);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The first posted notification is taken as the one built from push-1.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE));

        // Replays the tap by delivering the Intent wrapped in the notification's content
        // PendingIntent straight to the receiver.
        new FenvalorPushReceiver().onReceive(activity, shadowOf(notification.contentIntent).getSavedIntent());
        AppInbox inbox = activity.loadInbox();
        // The click hit and the inbox result each arrive asynchronously, so the test waits for
        // both together.
        BackendTest.await(() -> !backend.hits("/tracking/click").isEmpty() && inbox.isLoadSuccess());
        System.out.println("click tracked, notifications left: " + shadowOf(manager).getAllNotifications().size());
    }
}

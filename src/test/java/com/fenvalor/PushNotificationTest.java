/*
 * Takes the SDK's push path under Robolectric from a received Firebase message to a posted
 * notification, and then to what a tap or a button does. receive passes the message to the
 * messaging service and takes the work that service enqueued, which the EnqueuedWork shadow
 * captured. It then runs that work on the listener service and reads the posted notification by
 * the id carried in the work. The tests inspect RemoteViews layouts and pending intents, fire
 * receivers by hand, and poll the backend's recorded hits for click, open and rating tracking. The
 * opened-handler and push-URL callbacks set in startApp collect what the SDK reports.
 */
package com.fenvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenvalor.PushTemplate.Constants;
import com.fenvalor.standin.CdpStandIn;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushNotificationTest.EnqueuedWork.class)
public class PushNotificationTest extends BackendTest {
    /**
     * Used as the body to check that it appears both as the text and as the big text.
     */
    private static final String LONG_BODY = "A body long enough to be shown as big text when the notification is expanded";

    /** Android's job scheduler, keeping the work enqueued for each job service so that the test can run it */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class EnqueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Keyed by service class name, so only the latest work for each service is kept; it is
         * static and shared by every test.
         */
        static final Map<String, Intent> work = new HashMap<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The intent is recorded, and then the regular shadow still enqueues the job.
            work.put(job.getService().getClassName(), item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /**
     * Launch activity registered in startApp; a tap with no activity on top is expected to end
     * here.
     */
    public static class MainActivity extends Activity {
    }

    public static class Opened implements FenvalorSdk.OSNotificationOpenedHandler {
        /**
         * Static, so startApp empties it before each test.
         */
        static final List<Bundle> notifications = new CopyOnWriteArrayList<>();

        @Override
        public void notificationOpened(Bundle notification) {
            notifications.add(notification);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * Every URL passed to the push URL callback, in order.
     */
    private final List<String> pushUrls = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() throws Exception {
        // the app's part: its manifest's label and target SDK (Robolectric reads the target SDK only from a
        // merged manifest, which test_config.properties doesn't name), launch activity, permission, handlers
        app.getApplicationInfo().nonLocalizedLabel = "Demo";
        app.getApplicationInfo().targetSdkVersion = 35;
        ComponentName main = new ComponentName(app, MainActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering MainActivity with a MAIN and LAUNCHER filter gives the package manager a
        // launch activity to resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Granted because, with target SDK 35, posting notifications needs this runtime
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        sdk.setNotificationOpenedHandler(new Opened());
        sdk.setPushUrlCallback(pushUrls::add);
        Opened.notifications.clear();
    }

    /** Firebase hands the SDK's service a message (key, value, ...); Android runs the work it enqueues */
    private Notification receive(String... data) {
        // Arguments pair up as key then value; an odd count fails on the missing value.
        Map<String, String> message = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            message.put(data[i], data[i + 1]);
        }
        Robolectric.buildService(FenvalorSdkPushService.class).create().get().onMessageReceived(new RemoteMessage(message));
        // Removing the work keeps it from being read again by the next receive in the same test.
        Intent work = EnqueuedWork.work.remove(FenvalorPushListenerService.class.getName());
        assertNotNull(work);
        Robolectric.buildService(FenvalorPushListenerService.class).create().get().onHandleWork(work);
        // The id comes from the work's NOTIFICATION_ID extra; when it is missing, id 0 is looked
        // up.
        return shadowOf(manager).getNotification(work.getIntExtra(Constants.NOTIFICATION_ID, 0));
    }

    /** Taps the notification: Android starts the proxy activity, then the launch activity the proxy starts */
    private ActivityController<MainActivity> tap(Notification notification) throws InterruptedException {
        // The content intent must target NotificationProxyActivity, whose creation then starts the
        // launch activity.
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationProxyActivity.class.getName(), content.getComponent().getClassName());
        Robolectric.buildActivity(NotificationProxyActivity.class, content).create();
        // The one-element array lets the lambda keep the intent it found while it polls.
        Intent[] launch = new Intent[1];
        await(() -> (launch[0] = shadowOf(app).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, launch[0]).setup();
    }

    private String openedUrl() {
        // Lets main-looper work delayed by up to half a second run before the next started
        // activity's data is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    private String layout(RemoteViews views) {
        // Resolves the layout id to its resource entry name, so the tests compare names such as
        // rating.
        return app.getResources().getResourceEntryName(views.getLayoutId());
    }

    private View show(RemoteViews views) {
        // Inflates the RemoteViews into a real view tree, so text, colours and clicks can be
        // checked.
        return views.apply(app, new FrameLayout(app));
    }

    @Test
    public void showsTheBasicNotification() {
        // Two buttons give two actions in order, and this notification is expected to be the
        // summary of the news group.
        Notification basic = receive("title", "Hello", "body", LONG_BODY, "pushId", "p1", "groupKey", "news",
                "actionButtons", "{\"button1\":{\"label\":\"Buy\",\"url\":\"https://shop.example/buy\"},\"button2\":{\"label\":\"Later\"}}");
        assertEquals("Hello", basic.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(LONG_BODY, basic.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LONG_BODY, basic.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("news", basic.getGroup());
        assertTrue((basic.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("Buy", basic.actions[0].title.toString());
        assertEquals("Later", basic.actions[1].title.toString());

        // An image URL gives the notification a downloaded picture in EXTRA_PICTURE.
        Notification picture = receive("title", "Look", "body", "B", "image", backend.getBaseUrl() + "images/big.png");
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
        // Runs the delete intent through the cancel receiver; no result is asserted.
        new FenvalorCancelReceiver().onReceive(app, shadowOf(basic.deleteIntent).getSavedIntent());
    }

    @Test
    public void showsEachTemplateInItsOwnLayout() {
        // Each row gives the template, its settings key (- when it has none), the settings JSON,
        // the expected expanded layout and the expected collapsed layout.
        String[][] templates = {
                {"stylized_basic", "-", "", "style_basic", "style_basic"},
                {"small_image", "smallImageSettings", "{\"imageAlignment\":\"left\"}", "layout_small_image_left", "content_view_small_multi_line_msg"},
                {"small_image", "smallImageSettings", "{\"imageAlignment\":\"right\"}", "layout_small_image_right", "content_view_small_multi_line_msg"},
                {"rating", "ratingSettings", "{\"type\":\"systemIcon\",\"scale\":5,\"selectedIcon\":\"Star.Selected\",\"unselectedIcon\":\"Star.Unselected\"}", "rating", "rating"},
                {"timer", "-", "", "timer", "timer_collapsed"},
                {"zero_bezel", "-", "", "zero_bezel", "zero_bezel"}};
        for (String[] template : templates) {
            // The title changes per row, so each check is tied to the notification that row
            // produced.
            Notification shown = receive("title", "Title " + template[3], "body", "Body", "template", template[0], template[1], template[2]);
            assertEquals(template[3], layout(shown.bigContentView));
            assertEquals(template[4], layout(shown.contentView));
            View view = show(shown.bigContentView);
            assertEquals("Title " + template[3], ((TextView) view.findViewById(R.id.title)).getText().toString());
            assertEquals("Body", ((TextView) view.findViewById(R.id.msg)).getText().toString());
        }
    }

    @Test
    public void showsCarouselImagesFromTheFileProviderOrFallsBackToBasic() {
        // The layout depends on the slide count at index count - 2, so 2 slides map to
        // auto_carousel_two and 5 to auto_carousel_five.
        String[] layouts = {"auto_carousel_two", "auto_carousel_three", "auto_carousel_four", "auto_carousel_five"};
        for (int count = 2; count <= 5; count++) {
            List<String> slides = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Image names include the count and the index, so each notification fetches its
                // own files.
                slides.add("{\"imageUrl\":\"" + backend.getBaseUrl() + "images/" + count + "-" + i + ".png\",\"url\":\"https://shop.example/" + i + "\"}");
            }
            Notification carousel = receive("title", "Slides", "body", "B", "template", "simple_image_carousel", "backgroundColor", "#112233",
                    "imageCarouselSettings", "{\"slides\":" + slides + "}");
            assertEquals(layouts[count - 2], layout(carousel.bigContentView));
            int images = 0;
            // RemoteViews keeps its queued calls in the private mActions list, where each
            // setImageURI call is a ReflectionAction whose value is the image Uri.
            for (Object action : (List<?>) ReflectionHelpers.getField(carousel.bigContentView, "mActions")) {
                if (action.getClass().getSimpleName().equals("ReflectionAction") // as Android will call it
                        && "setImageURI".equals(ReflectionHelpers.getField(action, "mMethodName"))) {
                    Uri image = ReflectionHelpers.getField(action, "mValue");
                    // Each slide image is expected to come through the SDK's file provider
                    // authority.
                    assertEquals("com.fenvalor.com.fenvalor.FenvalorFileProvider", image.getAuthority());
                    images++;
                }
            }
            assertEquals(count, images);
            // #112233 at full alpha is 0xFF112233 on the collapsed view's background.
            assertEquals(0xFF112233, ((ColorDrawable) show(carousel.contentView).getBackground()).getColor());
        }

        // Malformed slides JSON falls back to the basic notification, with no expanded view but
        // the title kept.
        Notification fallback = receive("title", "Slides", "body", "B", "template", "simple_image_carousel", "imageCarouselSettings", "{slides");
        assertNull(fallback.bigContentView);
        assertEquals("Slides", fallback.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void ratingTakesTheAccentColourLargeIconAndConfirmButtonUrl() {
        Notification rating = receive("title", "Rate", "body", "B", "template", "rating", "largeIcon", backend.getBaseUrl() + "images/large.png",
                "ratingSettings", "{\"type\":\"systemIcon\",\"scale\":5,\"selectedIcon\":\"Star.Selected\",\"unselectedIcon\":\"Star.Unselected\"}",
                "actionButtons", "{\"button1\":{\"label\":\"Send\",\"url\":\"https://shop.example/send\"},\"button2\":{\"label\":\"Later\",\"url\":\"https://shop.example/later\"}}");
        assertEquals(0xFF6200EE, rating.color);
        View view = show(rating.bigContentView);
        assertNotNull(((BitmapDrawable) ((ImageView) view.findViewById(R.id.large_icon)).getDrawable()).getBitmap());
        // Clicking confirm is expected to start an activity that carries the first button's URL as
        // buttonActionUrl.
        view.findViewById(R.id.tVRatingConfirmation).performClick();
        assertEquals("https://shop.example/send", shadowOf(app).getNextStartedActivity().getStringExtra("buttonActionUrl"));
    }

    @Test
    public void keepsTheDeepLinkAndOrdersCarouselImagesAndLinks() {
        Bundle extras = new Bundle();
        extras.putString(Constants.DEEP_LINK_KEY, "https://shop.example/dl");
        // The pending intent built from these extras is expected to keep the deep link in its
        // saved intent.
        Intent saved = shadowOf(PendingIntentFactory.setPendingIntent(app, 1, extras, new Intent(app, FenvalorPushHandler.class), 2)).getSavedIntent();
        assertEquals("https://shop.example/dl", saved.getStringExtra(Constants.DEEP_LINK_KEY));

        List<String> images = new ArrayList<>();
        List<String> links = new ArrayList<>();
        // The numbered extras run from 1 to 12 and must read back in numeric order; string order
        // would place img10 before img2.
        for (int i = 1; i <= 12; i++) {
            images.add("img" + i);
            links.add("dl" + i);
            extras.putString("carousel_img" + i, "img" + i);
            extras.putString("carousel_dl" + i, "dl" + i);
        }
        // These extras are also in the bundle, and the lists read back must hold only the twelve
        // numbered entries.
        extras.putStringArrayList(Constants.IMAGE_LIST, new ArrayList<>());
        extras.putString(Constants.CAROUSEL_IMAGE_LINK, "https://shop.example/clicked");
        ReflectionHelpers.ClassParameter<Bundle> from = ReflectionHelpers.ClassParameter.from(Bundle.class, extras);
        // Both helpers are called through reflection with the same bundle.
        assertEquals(images, ReflectionHelpers.callStaticMethod(com.fenvalor.PushTemplate.Utils.class, "getImageListFromExtras", from));
        assertEquals(links, ReflectionHelpers.callStaticMethod(com.fenvalor.PushTemplate.Utils.class, "getDeepLinkListFromExtras", from));
    }

    @Test
    public void opensTheButtonUrlWithAnActivityOnTop() throws Exception {
        // An activity is already running, so the button is expected to open its URL directly.
        Robolectric.buildActivity(MainActivity.class).setup();
        Notification shown = receive("title", "Sale", "body", "B", "pushId", "p4", "action", "https://shop.example/action",
                "url", "https://shop.example/url", "trackingClickUrl", backend.getBaseUrl() + "track/click?push=p4",
                "actionButtons", "{\"button1\":{\"label\":\"Buy\",\"url\":\"https://shop.example/buy\"}}");
        // Fires the first action's saved intent at the push receiver, as a tap on that button
        // would.
        new FenvalorPushReceiver().onReceive(app, shadowOf(shown.actions[0].actionIntent).getSavedIntent());

        // Expected: the click tracked once, the button URL opened and reported to the callback,
        // the handler given the push id, and no notification left.
        await(() -> backend.hits("/track/click").size() == 1);
        assertEquals("https://shop.example/buy", openedUrl());
        assertEquals(Collections.singletonList("https://shop.example/buy"), pushUrls);
        assertEquals("p4", Opened.notifications.get(0).getString("pushId"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void opensThroughTheLaunchActivityWhenNoneIsOnTop() throws Exception {
        Notification shown = receive("title", "News", "body", "B", "pushId", "p5", "action", "https://news.example/action",
                "url", "https://news.example/url", "trackingClickUrl", backend.getBaseUrl() + "track/open?push=p5");
        // With no activity running, the tap goes through the proxy to MainActivity, which receives
        // the push extras.
        ActivityController<MainActivity> main = tap(shown);
        assertEquals("p5", main.get().getIntent().getStringExtra("pushId"));

        await(() -> backend.hits("/track/open").size() == 1);
        // With no button tapped, the action field is opened rather than url.
        assertEquals("https://news.example/action", openedUrl());
        assertEquals(Collections.singletonList("https://news.example/action"), pushUrls);
        assertEquals(1, Opened.notifications.size());
        assertEquals(0, shadowOf(manager).size());

        // Pausing and resuming MainActivity must not report or track the open a second time; the
        // sleep gives late work time to show up.
        main.pause().resume();
        Thread.sleep(300);
        assertEquals(1, Opened.notifications.size());
        assertEquals(1, backend.hits("/track/open").size());
    }

    @Test
    public void ratesWithAStarAndTracksTheRatingWhenOpened() throws Exception {
        Notification shown = receive("title", "Rate us", "body", "B", "pushId", "p6", "template", "rating",
                "ratingSettings", "{\"type\":\"textEmoji\",\"scale\":3,\"selectedIcon\":\"#FF0000\",\"ratingText\":[\"bad\",\"ok\",\"good\"]}");
        // Clicking the second emoji sends a broadcast, and the handler reposts the notification
        // with that emoji selected.
        show(shown.bigContentView).findViewById(R.id.text2).performClick();
        Intent star = shadowOf(app).getBroadcastIntents().get(0);
        new FenvalorPushHandler().onReceive(app, star);

        Notification rated = shadowOf(manager).getNotification(star.getIntExtra(Constants.NOTIFICATION_ID, 0));
        View stars = show(rated.bigContentView);
        // Only the selected emoji takes the selected colour #FF0000.
        assertEquals(Color.RED, ((TextView) stars.findViewById(R.id.text2)).getCurrentTextColor());
        assertNotEquals(Color.RED, ((TextView) stars.findViewById(R.id.text1)).getCurrentTextColor());

        // Opening the rated notification is expected to send one submit_rating event with scale 3
        // and the selected text ok.
        tap(rated);
        await(() -> !backend.hits("/event").isEmpty());
        // The extra wait would catch a second event, which the size check then refuses.
        Thread.sleep(300);
        List<CdpStandIn.Hit> events = backend.hits("/event");
        assertEquals(1, events.size());
        JsonObject event = events.get(0).json();
        assertEquals("submit_rating", event.get("en").getAsString());
        assertEquals(3, event.getAsJsonObject("extra").get("rating_scale").getAsInt());
        assertEquals("ok", event.getAsJsonObject("extra").get("selected_rating").getAsString());
    }
}

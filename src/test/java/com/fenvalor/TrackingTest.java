/*
 * Robolectric tests drive the SDK against the local back end inherited from BackendTest, then
 * check the JSON bodies and query strings of the requests it recorded. Each test calls SDK
 * methods, waits with await until the expected number of requests has arrived on a path, and then
 * reads them in arrival order. lastEvent is the shared helper for the /event path, and the count
 * passed to it is the running total of events sent so far within the test. Activity lifecycles are
 * driven through Robolectric controllers so that the SDK's lifecycle callbacks run.
 */
package com.fenvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenvalor.standin.CdpStandIn;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends BackendTest {

    /**
     * Waits until exactly count events have been recorded, then returns the body of the count-th
     * one (1-based). Because the wait checks equality, not at-least, every extra event a test
     * sends must be added to the next count. count must be at least 1.
     */
    private JsonObject lastEvent(int count) throws InterruptedException {
        await(() -> backend.hits("/event").size() == count);
        CdpStandIn.Hit hit = backend.hits("/event").get(count - 1);
        return hit.json();
    }

    @Test
    public void pushTokenIdentifiesTheDeviceKeepsItsUidAndSubscribes() throws Exception {
        // The customer id is set first so that the subscribe event already carries it in
        // dims.customers.
        sdk.setCustomerId("customer-1");
        sdk.setPushToken("token-1");

        JsonObject event = lastEvent(1);
        // The uid is read only after the event has arrived, so identify has already answered by
        // then.
        String uid = sdk.getUid();
        assertEquals("app_push_subscribe", event.get("en").getAsString());
        // the uid is kept before the subscription is tracked, so the event carries it
        assertEquals(uid, event.get("uid").getAsString());
        assertEquals(uid, event.getAsJsonObject("dims").getAsJsonObject("users").get("user_id").getAsString());
        assertEquals(uid, event.getAsJsonObject("dims").getAsJsonObject("users").get("fenvalor_apppush_uid").getAsString());
        JsonObject customer = event.getAsJsonObject("dims").getAsJsonObject("customers");
        assertEquals("customer-1", customer.get("customer_id").getAsString());
        assertEquals(uid, customer.get("fenvalor_apppush_uid").getAsString());

        // the same token within five minutes is not identified again; a new one is, and keeps the uid
        sdk.setPushToken("token-1");
        sdk.setPushToken("token-2");
        // Waiting for the second subscribe event makes sure token-2 has been fully handled before
        // the identify requests are counted.
        lastEvent(2);
        assertEquals(2, backend.hits("/app/identify").size());
        assertEquals(uid, sdk.getUid());
    }

    @Test
    @Config(qualifiers = "es")
    public void trackSendsTheEventBodyUnderItsPropsId() throws Exception {
        // The link is opened before tracking, so its utm and click_bc values land in this event's
        // extra.
        sdk.handleDeeplinkURL("https://shop.example/sale?utm_source=mail&utm_campaign=winter&click_bc=beacon-1");
        Bundle item = new Bundle();
        item.putString("id", "sku-1");
        ArrayList<Bundle> items = new ArrayList<>();
        items.add(item);
        Bundle customer = new Bundle();
        customer.putString("customer_id", "customer-2");
        FenvalorTrackEvent event = new FenvalorTrackEvent("view_product", items);
        event.setCustomerProperties(customer);
        // The per-event props id overrides the SDK's own, giving prop_id=777 in the query, while
        // the next event falls back to PROPS_ID.
        event.setPropsId("777");
        sdk.track(event);

        JsonObject body = lastEvent(1);
        CdpStandIn.Hit hit = backend.hits("/event").get(0);
        assertTrue(hit.query.contains("portal_id=" + PORTAL_ID) && hit.query.contains("prop_id=777"));
        assertEquals("view_product", body.get("en").getAsString());
        assertEquals("sku-1", body.getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("customer-2", body.getAsJsonObject("dims").getAsJsonObject("customers").get("customer_id").getAsString());
        JsonObject extra = body.getAsJsonObject("extra");
        // The value is exact because the event itself carries customer_id, unlike the predict case
        // below.
        assertEquals("exact", extra.get("identify_type").getAsString());
        assertEquals("mail", extra.get("utm_source").getAsString());
        assertEquals("winter", extra.get("utm_campaign").getAsString());
        assertEquals("beacon-1", extra.get("click_bc").getAsString());
        assertEquals("return", extra.get("visitor_type").getAsString());
        // init started a session
        assertEquals(FenvalorSdk.getSharedPrefsHelper(sdk.getContext()).getString(SharedPrefsHelper.KEY_SESSION_ID),
                UUID.fromString(extra.get("session_id").getAsString()).toString());
        assertEquals("ANDROID", body.getAsJsonObject("context").get("platform").getAsString());
        assertEquals("es", body.getAsJsonObject("context").get("language").getAsString());

        // the kept customer id is sent as a prediction, under the SDK's props id
        sdk.track(new FenvalorTrackEvent("view_home"));
        body = lastEvent(2);
        assertTrue(backend.hits("/event").get(1).query.contains("prop_id=" + PROPS_ID));
        assertEquals("customer-2", body.getAsJsonObject("dims").getAsJsonObject("customers").get("customer_id").getAsString());
        assertEquals("predict", body.getAsJsonObject("extra").get("identify_type").getAsString());
    }

    @Test
    public void customEventIsSentOnlyForARegisteredToken() throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        data.put("value", 3);
        // With no push token registered yet, this call must send nothing; the check against the
        // empty-token path further down confirms that.
        sdk.sendCustomEvent("purchase", data);

        sdk.setPushToken("token-3");
        // Waits for the subscribe event, so the token is registered before the custom event is
        // sent.
        lastEvent(1);
        TimeZone zone = TimeZone.getDefault();
        // A +05:00 default zone means that a local time wrongly labelled as UTC would be off by
        // 300 minutes, far past the one-minute check below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        sdk.sendCustomEvent("purchase", data);
        TimeZone.setDefault(zone);
        // Custom events go to a per-token path, not to /event.
        await(() -> backend.hits("/users/token-3/event").size() == 1);
        JsonObject body = backend.hits("/users/token-3/event").get(0).json();
        assertEquals("purchase", body.get("eventName").getAsString());
        assertEquals(3, body.getAsJsonObject("eventData").get("value").getAsInt());
        assertTrue(backend.hits("/users//event").isEmpty());
        // the report time is UTC, whatever the device's zone
        Instant reported = Instant.parse(body.get("reportedDateTimeUtc").getAsString());
        assertTrue(Math.abs(Duration.between(reported, Instant.now()).toMinutes()) < 1);
    }

    @Test
    public void openingLinkKeepsUtmAndBeaconForLaterEvents() throws Exception {
        // The link reaches the SDK only through the launched activity's VIEW intent, not through
        // handleDeeplinkURL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/p?utm_medium=push&click_bc=beacon-2"));
        Robolectric.buildActivity(Activity.class, intent).setup();
        sdk.track(new FenvalorTrackEvent("view_page"));

        JsonObject extra = lastEvent(1).getAsJsonObject("extra");
        assertEquals("push", extra.get("utm_medium").getAsString());
        assertEquals("beacon-2", extra.get("click_bc").getAsString());
    }

    @Test
    public void pausedActivityIsReportedAndForgottenWhenDestroyed() {
        // setup runs the activity through create, start and resume, so the SDK sees it in the
        // foreground and not paused.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(ActivityLifecycleCallbacks.isActivityPaused());
        controller.pause();
        assertTrue(ActivityLifecycleCallbacks.isActivityPaused());
        controller.stop().destroy();
        // The static field is read by reflection to confirm that destroying the activity clears
        // the SDK's reference to it.
        assertNull(ReflectionHelpers.getStaticField(ActivityLifecycleCallbacks.class, "lastForegroundActivity"));
    }

    @Test
    public void startedActivityTracksScreenViewOnlyWhenOn() throws Exception {
        // With screen-view tracking off, this launch must send nothing, which is why the first
        // recorded event below is after_screen_off.
        Robolectric.buildActivity(Activity.class).setup();
        sdk.track(new FenvalorTrackEvent("after_screen_off"));
        // Waiting here fixes the order, so that the screen view can only be the second event.
        lastEvent(1);
        sdk.setTrackingScreenView(true);
        Robolectric.buildActivity(Activity.class).setup();

        JsonObject body = lastEvent(2);
        assertEquals("after_screen_off", backend.hits("/event").get(0).json().get("en").getAsString());
        assertEquals("view_screenview", body.get("en").getAsString());
        // The screen name is the activity's class name.
        assertEquals("android.app.Activity", body.getAsJsonObject("extra").get("screen_name").getAsString());
        assertFalse(body.getAsJsonObject("extra").get("screen_label").getAsString().isEmpty());
        // Turned back off, restoring the state the first half of this test relied on.
        sdk.setTrackingScreenView(false);
    }

    @Test
    public void readerSegmentOfACustomerCountsTheirEventsTodayOrFailsWithNoAnswer() throws Exception {
        backend.setSegment("customer-3", "loyal");
        Bundle email = new Bundle();
        email.putString("email", "reader@shop.example");
        // This event carries only an email and no customer id, so it does not count towards the
        // customer's reads.
        sdk.track(new FenvalorTrackEvent("view_home", email));
        lastEvent(1);
        // Every later event carries the kept customer-3, so of the two events only this one
        // counts, and totalReadToday is 1, not 2.
        sdk.setCustomerId("customer-3");
        sdk.track(new FenvalorTrackEvent("view_article"));
        lastEvent(2);
        // A thread-safe list, because the callback may run on another thread while await polls its
        // size.
        List<Object> got = new CopyOnWriteArrayList<>();
        APICallback<ReaderSegment> callback = new APICallback<ReaderSegment>() {
            @Override
            public void onResponse(ReaderSegment segment) {
                got.add(segment);
            }

            @Override
            public void onFailure(Throwable error) {
                got.add(error);
            }
        };
        sdk.getReaderSegment("customer-3", callback);
        await(() -> got.size() == 1);
        ReaderSegment segment = (ReaderSegment) got.get(0);
        assertEquals("loyal", segment.getSegmentName());
        assertEquals(1, segment.getTotalReadToday());

        // With the back end stopped, the second request must end in onFailure, leaving the segment
        // at index 0 and the Throwable at index 1.
        backend.stop();
        sdk.getReaderSegment("customer-3", callback);
        await(() -> got.size() == 2);
        assertTrue(got.get(1) instanceof Throwable);
    }
}

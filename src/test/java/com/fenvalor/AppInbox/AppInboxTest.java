/*
 * Drives the app inbox end to end against the back end the base class starts. It covers socket
 * delivery of new messages to customer, kept-customer and visitor inboxes, paged listing by
 * catalog, unread counts, read and delete updates, mark-all-read, forced refresh and failed
 * requests. Each test gets its inbox from the inbox helper, which returns only once the socket is
 * connected. Results arrive through callbacks that append to concurrent lists, and await runs the
 * main looper until those lists fill. Messages are put on the back end as JSON from the message
 * helper.
 */
package com.fenvalor.AppInbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fenvalor.APICallback;
import com.fenvalor.BackendTest;
import com.fenvalor.FenvalorSdk;
import com.fenvalor.SharedPrefsHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppInboxTest extends BackendTest {

    @Test
    public void customerKeptCustomerAndVisitorInboxesGetTheirNewMessagesOverTheSocket() throws Exception {
        // with no customer set or kept, a customer inbox stops before it connects
        AppInbox none = new AppInbox(FenvalorSdk.getInstance().getHelpersPackage(), PORTAL_ID);
        none.init("1", AppInbox.AUDIENCE_TYPE_CUSTOMER);
        // The socket field stays null, which is how the test sees that init stopped early.
        assertNull(ReflectionHelpers.getField(none, "client"));
        sdk.setCustomerId("customer-9");
        AppInbox customer = inbox(AppInbox.AUDIENCE_TYPE_CUSTOMER);
        // Two callbacks on the same inbox must each receive the message, so n1 is counted twice in
        // the final total.
        List<String> first = received(customer);
        List<String> second = received(customer);
        // init again (e.g. another user) leaves one socket
        Socket old = ReflectionHelpers.getField(customer, "client");
        // Re-running init must disconnect the old socket and connect a new one. first and second
        // still receive n1 afterwards, so registered callbacks survive the socket swap.
        customer.init("1", AppInbox.AUDIENCE_TYPE_CUSTOMER);
        await(() -> !old.connected() && ReflectionHelpers.<Socket>getField(customer, "client").connected());
        // With no customer id set in the SDK, the id saved under the customer key in shared
        // preferences is the one the next customer inbox uses, as n2, addressed to
        // "customer-kept", shows.
        sdk.setCustomerId(null);
        FenvalorSdk.getSharedPrefsHelper(sdk.getContext()).saveData(SharedPrefsHelper.KEY_CUSTOMER_ID, "customer-kept");
        List<String> kept = received(inbox(AppInbox.AUDIENCE_TYPE_CUSTOMER));
        // The visitor inbox is built only after the push token has led to a non-empty uid, because
        // its message n3 is addressed to that uid.
        sdk.setPushToken("token-6");
        await(() -> !sdk.getUid().isEmpty());
        List<String> visitor = received(inbox(AppInbox.AUDIENCE_TYPE_VISITOR));

        backend.addMessage(message("n1", "customer-9", AppInbox.AUDIENCE_TYPE_CUSTOMER));
        backend.addMessage(message("n2", "customer-kept", AppInbox.AUDIENCE_TYPE_CUSTOMER));
        backend.addMessage(message("n3", sdk.getUid(), AppInbox.AUDIENCE_TYPE_VISITOR));
        // Four deliveries are expected: n1 to first and second, n2 to kept and n3 to visitor.
        // Waiting on the sum alone lets the asserts below catch a message that landed in the wrong
        // list.
        await(() -> first.size() + second.size() + kept.size() + visitor.size() == 4);

        assertEquals(Arrays.asList("n1"), first);
        assertEquals(Arrays.asList("n1"), second);
        assertEquals(Arrays.asList("n2"), kept);
        assertEquals(Arrays.asList("n3"), visitor);
    }

    @Test
    public void listGivesThatPageOfTheLookupsMessagesInTheCatalogsAndTellsChangedHandlers() throws Exception {
        sdk.setCustomerId("customer-1");
        AppInbox inbox = inbox(AppInbox.AUDIENCE_TYPE_CUSTOMER);
        AtomicInteger changed = changed(inbox);
        List<List<MessageInbox>> pages = new CopyOnWriteArrayList<>();
        // With a page limit of 1, page 2 of the news catalog holds one message, and changed
        // handlers must fire exactly once for that load.
        inbox.setPageLimit(1);
        inbox.getListNotification(Collections.singletonList("news"), 2, into(pages));
        await(() -> changed.get() == 1);

        // news, newest first: m3, m1; page 2 of one each
        assertEquals(Arrays.asList("m1"), ids(pages.get(0)));
        // getMessages reflects the page just loaded, not only the callback's copy.
        assertEquals(Arrays.asList("m1"), ids(inbox.getMessages()));
        // a handler added after a load runs at once
        assertEquals(1, changed(inbox).get());
    }

    @Test
    public void readAndDeleteChangeTheNextCountAndListAndTellChangedHandlers() throws Exception {
        // Both messages reach the back end before the inbox exists, so the first count is 2
        // unread.
        backend.addMessage(message("c2-a", "customer-2", AppInbox.AUDIENCE_TYPE_CUSTOMER));
        backend.addMessage(message("c2-b", "customer-2", AppInbox.AUDIENCE_TYPE_CUSTOMER));
        sdk.setCustomerId("customer-2");
        AppInbox inbox = inbox(AppInbox.AUDIENCE_TYPE_CUSTOMER);
        AtomicInteger changed = changed(inbox);
        List<Integer> counts = new CopyOnWriteArrayList<>();
        inbox.getCountNotificationUnread(into(counts));
        await(() -> counts.size() == 1);
        assertEquals(2, (int) counts.get(0));
        // The no-argument overload must report the same 2 once the callback-based request has
        // answered.
        assertEquals(2, (int) inbox.getCountNotificationUnread());

        // Each update fires changed once, so waiting for 1 and then 2 keeps the read and the
        // delete apart.
        inbox.updateMessage(Collections.singletonList("c2-a"), MessageInbox.MessageStatus.READ);
        await(() -> changed.get() == 1);
        inbox.updateMessage(Collections.singletonList("c2-b"), MessageInbox.MessageStatus.DELETE);
        await(() -> changed.get() == 2);
        // After one read and one delete, the unread count goes from 2 to 0, the first page lists
        // only c2-a, and its detail still loads with the heading the message helper gave it.
        inbox.getCountNotificationUnread(into(counts));
        List<List<MessageInbox>> pages = new CopyOnWriteArrayList<>();
        inbox.getListNotification(Collections.emptyList(), 1, into(pages));
        List<List<Catalog>> labels = new CopyOnWriteArrayList<>();
        inbox.getAllLabels(into(labels));
        List<MessageInbox> details = new CopyOnWriteArrayList<>();
        inbox.getDetailMessage("c2-a", into(details));
        await(() -> counts.size() == 2 && pages.size() == 1 && labels.size() == 1 && details.size() == 1);

        assertEquals(0, (int) counts.get(1));
        assertEquals(Arrays.asList("c2-a"), ids(pages.get(0)));
        // The read message no longer carries the UNREAD value it was added with; it comes back
        // with the status string the back end gives it after a READ update.
        assertEquals("2", pages.get(0).get(0).getStatus());
        // Labels come from the back end's catalog list in its order: news first, then a catalog
        // named Offers.
        assertEquals("news", labels.get(0).get(0).getCatalogId());
        assertEquals("Offers", labels.get(0).get(1).getCatalogName());
        assertEquals("Hello c2-a", details.get(0).getHeading());
    }

    @Test
    public void markAllAsReadLeavesNoUnreadMessageAndTellsChangedHandlers() throws Exception {
        // The test expects the back end to hold two unread messages for customer-1 before
        // markAllAsRead.
        sdk.setCustomerId("customer-1");
        AppInbox inbox = inbox(AppInbox.AUDIENCE_TYPE_CUSTOMER);
        AtomicInteger changed = changed(inbox);
        List<Integer> counts = new CopyOnWriteArrayList<>();
        inbox.getCountNotificationUnread(into(counts));
        await(() -> counts.size() == 1);
        assertEquals(2, (int) counts.get(0));

        inbox.markAllAsRead("customer-1");
        await(() -> changed.get() == 1);
        // Each poll asks again with a null callback and then reads the stored count, so the loop
        // ends once a fresh request has stored 0. The inbox must therefore accept a null callback.
        await(() -> {
            inbox.getCountNotificationUnread(null);
            return inbox.getCountNotificationUnread() == 0;
        });
    }

    @Test
    public void forceRefreshReloadsTheFirstPageAndTellsChangedHandlers() throws Exception {
        sdk.setCustomerId("customer-1");
        AppInbox inbox = inbox(AppInbox.AUDIENCE_TYPE_CUSTOMER);
        AtomicInteger changed = changed(inbox);
        // With a page limit of 2, a forced refresh loads the newest two messages across all
        // catalogs: m3 and then m2.
        inbox.setPageLimit(2);
        inbox.forceRefreshData();
        await(() -> changed.get() == 1);

        assertEquals(Arrays.asList("m3", "m2"), ids(inbox.getMessages()));

        // a page asked for before the refresh answers: each answer keeps to its own request
        List<List<MessageInbox>> pages = new CopyOnWriteArrayList<>();
        // A refresh and a news page request are in flight together, and each load fires changed
        // once: 1 from the earlier refresh, then 2 and 3. Both the page callback and the inbox end
        // with the news page m3, m1.
        inbox.forceRefreshData();
        inbox.getListNotification(Collections.singletonList("news"), 1, into(pages));
        await(() -> changed.get() == 3);
        assertEquals(Arrays.asList("m3", "m1"), ids(pages.get(0)));
        assertEquals(Arrays.asList("m3", "m1"), ids(inbox.getMessages()));
    }

    @Test
    public void failedRequestsTellTheirCallbacksAndKeepTheLoadedList() throws Exception {
        sdk.setCustomerId("customer-1");
        AppInbox inbox = inbox(AppInbox.AUDIENCE_TYPE_CUSTOMER);
        // A successful load comes first, so there is a list to keep and isLoadSuccess starts true.
        inbox.forceRefreshData();
        await(inbox::isLoadSuccess);
        List<MessageInbox> loaded = inbox.getMessages();
        // With the back end stopped, each of the three calls must report exactly one failure and
        // leave the very same list object in place.
        backend.stop();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        inbox.getDetailMessage("m1", failed(errors));
        inbox.getCountNotificationUnread(failed(errors));
        inbox.getAllLabels(failed(errors));
        await(() -> errors.size() == 3);
        assertSame(loaded, inbox.getMessages());

        // Unlike the other three calls, a failed list request clears the load-success flag.
        inbox.getListNotification(Collections.emptyList(), 1, failed(errors));
        await(() -> errors.size() == 4);
        assertFalse(inbox.isLoadSuccess());
    }

    /** An inbox as an app builds it, once its socket is connected */
    private AppInbox inbox(String lookupType) throws Exception {
        // Uses the SDK singleton's helpers and the test portal id. Because the helper waits for
        // the socket to connect, messages added afterwards reach this inbox.
        AppInbox inbox = new AppInbox(FenvalorSdk.getInstance().getHelpersPackage(), PORTAL_ID);
        inbox.init("1", lookupType);
        // the stand-in joins a socket to its lookup's room as it connects
        Socket socket = ReflectionHelpers.getField(inbox, "client");
        await(socket::connected);
        return inbox;
    }

    /**
     * Collects the item ids of messages pushed to this callback. run is left empty because only
     * onNewMessage is observed.
     */
    private static List<String> received(AppInbox inbox) {
        // A copy-on-write list lets callbacks add items while the test thread reads sizes in
        // await.
        List<String> ids = new CopyOnWriteArrayList<>();
        inbox.addOnNewMessageCallback(new OnNewMessageCallback() {
            @Override
            public void onNewMessage(MessageInbox message) {
                ids.add(message.getItemId());
            }

            @Override
            public void run() {
            }
        });
        return ids;
    }

    /**
     * Counts changed notifications. Registering right after a load already yields 1, as the
     * listing test shows.
     */
    private static AtomicInteger changed(AppInbox inbox) {
        AtomicInteger count = new AtomicInteger();
        inbox.addChangedHandler(new AppInboxChangedCallback() {
            @Override
            public void appInboxChanged() {
                count.incrementAndGet();
            }
        });
        return count;
    }

    /**
     * Turns a result list into a callback that records each response and ignores failures, so a
     * failing call shows up as an await timeout.
     */
    private static <T> APICallback<T> into(List<T> got) {
        return new APICallback<T>() {
            @Override
            public void onResponse(T data) {
                got.add(data);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        };
    }

    /**
     * The reverse of into: records only failures, so an unexpected success leaves errors short and
     * await times out.
     */
    private static <T> APICallback<T> failed(List<Throwable> errors) {
        return new APICallback<T>() {
            @Override
            public void onResponse(T data) {
            }

            @Override
            public void onFailure(Throwable error) {
                errors.add(error);
            }
        };
    }

    /**
     * Maps messages to their item ids in order, for comparison with expected id lists.
     */
    private static List<String> ids(List<MessageInbox> messages) {
        List<String> ids = new ArrayList<>();
        for (MessageInbox message : messages) {
            ids.add(message.getItemId());
        }
        return ids;
    }

    /**
     * Builds a back-end message as JSON: unread, in the news catalog, with the heading "Hello "
     * plus its id. Its lookup id and type decide which inbox's socket receives it.
     */
    private static JsonObject message(String id, String lookupId, String lookupType) {
        JsonObject message = new JsonObject();
        message.addProperty("item_id", id);
        message.addProperty("heading", "Hello " + id);
        message.addProperty("status", MessageInbox.MessageStatus.UNREAD.getValue());
        JsonArray catalogs = new JsonArray();
        catalogs.add("news");
        message.add("catalog_ids", catalogs);
        message.addProperty("lookup_id", lookupId);
        message.addProperty("lookup_type", lookupType);
        message.addProperty("date_created", "2026-12-05T08:00:00Z");
        return message;
    }
}

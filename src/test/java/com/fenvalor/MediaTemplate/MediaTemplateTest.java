/*
 * Drives the SDK's in-app media template popup end to end under Robolectric. Each template is
 * built as lenient JSON and shown through the MediaTemplate singleton. It is then steered by
 * posting messages to the JavaScript interface registered on the popup's WebView, and private
 * fields are read by reflection to see what is shown. Network calls go to the backend from
 * BackendTest, whose recorded hits are polled with await. MediaTemplate and FenvalorSdk hold
 * static state, so every test opens a fresh activity and hides the template afterwards. Frequency
 * capping is checked through counters stored per story, destination and zone, and through the
 * expiry times that getTimeExpire computes for each time unit.
 */
package com.fenvalor.MediaTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.fenvalor.BackendTest;
import com.fenvalor.FenvalorNetworkRepository;
import com.fenvalor.FenvalorSdk;
import com.fenvalor.FenvalorTrackEvent;
import com.fenvalor.RetrofitClientInstance;
import com.fenvalor.SharedPrefsHelper;
import com.fenvalor.standin.CdpStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaTemplateTest extends BackendTest {
    /**
     * A new set-up activity for each test; the popup is shown over it, and one test destroys it
     * through its lifecycle.
     */
    private ActivityController<Activity> controller;
    private FenvalorNetworkRepository repository;

    @Before
    public void openActivity() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        // The SDK's own repository, used unless a test wraps it in a proxy.
        repository = sdk.getHelpersPackage().getNetworkRepository();
    }

    /**
     * The popup window and the route handler are static and outlive a test, so a template left
     * showing or a handler left set would leak into the next test.
     */
    @After
    public void hide() {
        MediaTemplate.getInstance().hideTemplate();
        FenvalorSdk.osHandleChangeRouteTemplate = null;
    }

    /**
     * Gson parses this lenient form, with unquoted keys and single quotes. The capping text is
     * spliced in raw, so it must be empty or begin with a comma. For example,
     * template("pop_up","TEMPLATE","") gives story 101, zone 7, variant 3, destination 5 and
     * javascript start();.
     */
    private static JsonObject template(String type, String designMode, String capping) {
        return JsonParser.parseString("{template:'" + type + "',designMode:'" + designMode + "',storyId:101,zoneId:7,"
                + "variantId:3,destinationId:5,javascript:'start();'" + capping + "}").getAsJsonObject();
    }

    /**
     * Returns the static window that MediaTemplate assigns while showing, so the caller can
     * inspect the window made for this template.
     */
    private WebviewPopupWindow show(JsonObject template, FenvalorNetworkRepository repository) {
        MediaTemplate.getInstance().showTemplate(controller.get(), template, new HashMap<>(), repository);
        return MediaTemplate.webviewPopupWindow;
    }

    /**
     * Reads a private PopupWindow field by name; a field that was never assigned counts as not
     * showing.
     */
    private static boolean showing(WebviewPopupWindow window, String name) throws Exception {
        PopupWindow popup = ReflectionHelpers.getField(window, name);
        return popup != null && popup.isShowing();
    }

    /**
     * Fetches the object registered as FenvalorAndroid on the window's WebView, which the tests
     * call the way the page's JavaScript would.
     */
    private static WebviewPopupWindow.OSJavaScriptInterface js(WebviewPopupWindow window) throws Exception {
        WebView webView = ReflectionHelpers.getField(window, "webView");
        return (WebviewPopupWindow.OSJavaScriptInterface) shadowOf(webView).getJavascriptInterface("FenvalorAndroid");
    }

    /**
     * A new Frequency reads the counters that earlier calls stored; the result is null when that
     * id has no entry in the scope.
     */
    private static JsonObject counts(String scope, int id) {
        return new Frequency().getFrequency().getAsJsonObject(scope).getAsJsonObject(String.valueOf(id));
    }

    @Test
    public void templatePageShowsRoutesSubmitsAndCloses() throws Exception {
        // TEMPLATE design mode loads a hosted page whose URL ends with the portal and props ids.
        WebviewPopupWindow window = show(template("pop_up", "TEMPLATE", ",frequencyCapping:{timeUnit:'daily'}"), repository);
        WebView webView = ReflectionHelpers.getField(window, "webView");
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("portalId=" + PORTAL_ID + "&propsId=" + PROPS_ID));
        // Finishing the page runs the template's javascript, yet the popup stays hidden until the
        // page reports its campaign type.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertEquals("start();", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(showing(window, "popupWindow"));

        WebviewPopupWindow.OSJavaScriptInterface js = js(window);
        // The window is shown through the main looper, so the looper is idled before the popup and
        // its overlay are checked.
        js.postMessage("{type:'fenvalor-cdp-campaign-type'}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showing(window, "popupWindow") && showing(window, "overlayPopup"));

        // With UTM association on, the utm parameters of a route are expected to be stored under
        // KEY_UTM as JSON.
        FenvalorSdk.getSharedPrefsHelper(sdk.getContext()).saveData(SharedPrefsHelper.KEY_ASSOCIATE_UTM, true);
        List<String> routes = new ArrayList<>();
        FenvalorSdk.osHandleChangeRouteTemplate = routes::add;
        String route = "myapp://sale?utm_source=template&utm_campaign=winter";
        // The tracking URL asks for resp_type=pixel, but the recorded hit is expected to carry
        // resp_type=json, so the query is rewritten before the click is sent.
        js.postMessage("{type:'fenvalor-cdp-campaign-change-route',data:{route:'" + route + "',trackingUrl:'"
                + backend.getBaseUrl() + "tracking/click?resp_type=pixel'}}");
        await(() -> !backend.hits("/tracking/click").isEmpty());
        assertEquals("resp_type=json", backend.hits("/tracking/click").get(0).query);
        assertTrue(FenvalorSdk.getSharedPrefsHelper(sdk.getContext()).getString(SharedPrefsHelper.KEY_UTM).contains("\"utm_source\":\"template\""));
        assertEquals(route, routes.get(0));
        // With no route handler set, the route is expected to open as an ACTION_VIEW intent
        // started from the activity.
        FenvalorSdk.osHandleChangeRouteTemplate = null;
        js.postMessage("{type:'fenvalor-cdp-campaign-change-route',data:{route:'" + route + "',trackingUrl:''}}");
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(route, opened.getDataString());

        // The story's counters now read one impression, two clicks from the two tracked
        // change-route messages, and one submit_optin from this submit.
        js.postMessage("{type:'mt.Action.submit'}");
        JsonObject story = counts("story", 101);
        assertEquals(1, story.get("impression").getAsInt());
        assertEquals(2, story.get("click").getAsInt());
        assertEquals(1, story.get("submit_optin").getAsInt());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app opens the route: nothing is thrown
        js.postMessage("{type:'fenvalor-cdp-campaign-change-route',data:{route:'" + route + "',trackingUrl:''}}");

        // Closing from the page hides the popup and clears the showing flag, and the next show is
        // expected to create a new window rather than reuse the closed one.
        js.postMessage("{type:'fenvalor-cdp-webview-closed'}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(showing(window, "popupWindow") || MediaTemplate.getInstance().isShowingTemplate);
        assertNotSame(window, show(template("pop_up", "TEMPLATE", ""), repository));
    }

    @Test
    public void campaignSizeShowsThePopupAndFloatingBarHasNoOverlay() throws Exception {
        WebviewPopupWindow window = show(template("pop_up", "TEMPLATE", ""), repository);
        // The size message is sent before any campaign-type message, and it shows the popup by
        // itself.
        js(window).postMessage("{type:'fenvalor-cdp-campaign-size',data:{height:200,width:300}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showing(window, "popupWindow") && showing(window, "overlayPopup"));
        // the size that came before the popup showed still places and sizes it
        View content = ReflectionHelpers.<PopupWindow>getField(window, "popupWindow").getContentView();
        float density = content.getResources().getDisplayMetrics().density;
        // x centres the page's width: (screen width in px minus 300 dp in px), truncated, then
        // halved. For example, a 480 px screen at density 1.5 gives (480 - 450) / 2 = 15.
        assertEquals((int) (content.getResources().getDisplayMetrics().widthPixels - 300 * density) / 2,
                ((WindowManager.LayoutParams) content.getRootView().getLayoutParams()).x);
        // The height is 200 dp converted by density and truncated, for example 300 px at density
        // 1.5.
        assertEquals((int) (200 * density), content.getLayoutParams().height);
        MediaTemplate.getInstance().hideTemplate();

        // with no width the page's height still applies and the popup shows
        window = show(template("slide_in", "TEMPLATE", ""), repository);
        js(window).postMessage("{type:'fenvalor-cdp-campaign-size',data:{height:80}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showing(window, "popupWindow"));
        assertEquals((int) (80 * density), ReflectionHelpers.<WebView>getField(window, "webView").getLayoutParams().height);
        MediaTemplate.getInstance().hideTemplate();

        // A floating bar shows without the dimming overlay popup.
        window = show(template("floating_bar", "TEMPLATE", ""), repository);
        js(window).postMessage("{type:'fenvalor-cdp-campaign-type'}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showing(window, "popupWindow"));
        assertFalse(showing(window, "overlayPopup"));
    }

    @Test
    public void trackedEventShowsItsStorysTemplateInTemplatePageAndCodeMode() throws Exception {
        // The delivery API is asked with the portal and props ids and the event name as en, and
        // its answer makes story 102 show for view_offer.
        trackAndSettle("view_offer");
        CdpStandIn.Hit asked = backend.hits("/interaction/app").get(0);
        assertTrue(asked.query.contains("portal_id=" + PORTAL_ID) && asked.query.contains("prop_id=" + PROPS_ID));
        assertEquals("view_offer", asked.json().get("en").getAsString());
        WebviewPopupWindow window = MediaTemplate.webviewPopupWindow;
        assertEquals(102, ReflectionHelpers.<JsonObject>getField(window, "template").get("storyId").getAsInt());
        WebView webView = ReflectionHelpers.getField(window, "webView");
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("propsId=" + PROPS_ID));
        MediaTemplate.getInstance().hideTemplate();

        // view_sale is answered with story 101 in code mode. Its HTML comes from the
        // media-template info call, and the test waits for exactly one impression hit and one
        // viewable hit.
        sdk.track(new FenvalorTrackEvent("view_sale"));
        await(() -> backend.hits("/tracking/impression").size() == 1 && backend.hits("/tracking/viewable").size() == 1);
        window = MediaTemplate.webviewPopupWindow;
        assertTrue(showing(window, "popupWindow") && showing(window, "overlayPopup"));
        JsonObject info = backend.hits("/interaction/media-template/info").get(0).json();
        assertEquals("view_sale", info.get("en").getAsString());
        assertEquals(101, info.get("selected_story_id").getAsInt());
        webView = ReflectionHelpers.getField(window, "webView");
        assertEquals("<html><body><h1>Winter sale</h1></body></html>", shadowOf(webView).getLastLoadDataWithBaseURL().data);

        ((WebviewPopupWindow.OSJavaScriptCodeModeInterface) shadowOf(webView).getJavascriptInterface("FenvalorAndroid"))
                .postMessage("{type:'mt.Action.track',data:{en:'click_banner',eventData:{extra:{cdp_property_id:'999'},"
                        + "items:[{id:'i1'}],dims:{products:{name:'Sale'}}}}}");
        // A cdp_property_id in the event's extra is expected to become prop_id in the /event
        // query, so the wait is for that hit rather than for any event.
        await(() -> backend.hits("/event").stream().anyMatch(hit -> hit.query.contains("prop_id=999")));
        JsonObject event = backend.hits("/event").stream().filter(hit -> hit.query.contains("prop_id=999")).findFirst().get().json();
        assertEquals("click_banner", event.get("en").getAsString());
        assertEquals("Sale", event.getAsJsonObject("dims").getAsJsonObject("products").get("name").getAsString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app opens the link: nothing is thrown
        ((WebviewPopupWindow.OSJavaScriptCodeModeInterface) shadowOf(webView).getJavascriptInterface("FenvalorAndroid"))
                .postMessage("{type:'mt.Action.redirect',data:{'cdp365-click-data':'',href:'myapp://sale'}}");
        // Hiding before the next show keeps the earlier window from being counted again.
        MediaTemplate.getInstance().hideTemplate();

        // a story whose info has no options still shows, at the bottom, and is tracked
        JsonObject bar = template("floating_bar", "CODE_MODE", "");
        bar.addProperty("storyId", 103);
        show(bar, repository);
        // A second impression hit, after view_sale's one, shows that story 103 was tracked.
        await(() -> backend.hits("/tracking/impression").size() == 2);
    }

    @Test
    public void noStoryAFailedCodeModeOrACappedStoryShowsNothingAndLeavesRoomForTheNext() throws Exception {
        // Cleared first, so that a window left by another test cannot satisfy the null check
        // below.
        MediaTemplate.webviewPopupWindow = null;
        // view_home is answered with no story, so no window is created.
        trackAndSettle("view_home");
        assertNull(MediaTemplate.webviewPopupWindow);

        // an unknown story's info and a forged signature's view-info are refused: the popup goes
        JsonObject unknown = template("pop_up", "CODE_MODE", "");
        unknown.addProperty("storyId", 999);
        show(unknown, repository);
        // The unknown story's info is refused, so showing ends on its own, with no hide call.
        await(() -> !MediaTemplate.getInstance().isShowingTemplate);
        // The proxy forwards every call to the real repository but replaces getViewInfo's second
        // argument with data signed over other bytes, so the view-info request is refused.
        FenvalorNetworkRepository forged = (FenvalorNetworkRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FenvalorNetworkRepository.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getViewInfo")) {
                        args[1] = PemUtil.signData("something else".getBytes("UTF-8"));
                    }
                    return method.invoke(repository, args);
                });
        WebviewPopupWindow refused = show(template("pop_up", "CODE_MODE", ""), forged);
        // Both conditions are awaited together because the refusal arrives after the request is
        // recorded, and the popup is torn down before any PopupWindow is created.
        await(() -> backend.hits("/interaction/media-template/view-info").size() == 1 && !MediaTemplate.getInstance().isShowingTemplate);
        assertNull(ReflectionHelpers.getField(refused, "popupWindow"));

        // the story shows until its cap of one impression is reached
        trackAndSettle("view_offer");
        WebviewPopupWindow window = MediaTemplate.webviewPopupWindow;
        assertNotSame(refused, window);
        WebView webView = ReflectionHelpers.getField(window, "webView");
        // Finishing the page records story 102's single impression.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, counts("story", 102).get("impression").getAsInt());
        MediaTemplate.getInstance().hideTemplate();
        // With the cap of one reached, the second view_offer creates no window: the static field
        // still holds the earlier window and nothing is showing.
        trackAndSettle("view_offer");
        assertSame(window, MediaTemplate.webviewPopupWindow);
        assertFalse(MediaTemplate.getInstance().isShowingTemplate);
    }

    /** Tracks an event and waits until the SDK has handled the delivery API's answer */
    private void trackAndSettle(String eventName) throws InterruptedException {
        // The count is taken first, so the wait detects this event's request even when earlier
        // ones exist.
        int asked = backend.hits("/interaction/app").size();
        sdk.track(new FenvalorTrackEvent(eventName));
        OkHttpClient client = ReflectionHelpers.getStaticField(RetrofitClientInstance.class, "CLIENT");
        // Waiting for the OkHttp client to have no running calls makes sure the answer was
        // handled, not just that the request arrived; idling the main looper then runs anything
        // the answer posted.
        await(() -> backend.hits("/interaction/app").size() > asked && client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void frequencyCountsPerScopeAndRefusesAtTheCapUntilExpiry() {
        // The story cap is two impressions a day, the destination cap one click every two hours,
        // and the zone cap one submit_optin a week.
        JsonObject capped = template("pop_up", "TEMPLATE", ",frequencyCapping:{timeUnit:'daily',event:'impression',value:2},"
                + "destinationFrequencyCapping:{timeUnit:'every',timeValue:2,unitValue:'hour',event:'click',value:1},"
                + "zoneFrequencyCapping:{timeUnit:'weekly',event:'submit_optin',value:1}");
        Frequency frequency = new Frequency();
        // Each pass checks, then counts an impression for story 101, destination 5 and zone 7;
        // after two passes the story's daily cap of two refuses it.
        for (int i = 0; i < 2; i++) {
            assertTrue(frequency.checkFrequencyTemplate(capped));
            frequency.processIncreaseFreq(101, 5, 7, Frequency.KEY_IMPRESSION, capped.getAsJsonObject("frequencyCapping"),
                    capped.getAsJsonObject("destinationFrequencyCapping"), capped.getAsJsonObject("zoneFrequencyCapping"));
        }
        assertFalse(frequency.checkFrequencyTemplate(capped));
        // Impressions are counted in every scope, including scopes whose cap is on another event.
        assertEquals(2, counts("destination", 5).get("impression").getAsInt());
        assertEquals(2, counts("zone", 7).get("impression").getAsInt());
        // The daily and weekly expiries equal getTimeExpire with no value and the unit day.
        assertEquals(Frequency.getTimeExpire("daily", 0, "day"), counts("story", 101).get("timeExpire").getAsLong());
        assertEquals(Frequency.getTimeExpire("weekly", 0, "day"), counts("zone", 7).get("timeExpire").getAsLong());
        // Writing an entry whose timeExpire is one millisecond in the past lets the check pass
        // again.
        FenvalorSdk.getSharedPrefsHelper(sdk.getContext()).saveData("at_freq_capping",
                "{\"101\":{\"impression\":2,\"timeExpire\":" + (System.currentTimeMillis() - 1) + "}}");
        assertTrue(frequency.checkFrequencyTemplate(capped));
        // The expired entry for story 101 is gone after the check, so it is removed, not merely
        // ignored.
        assertNull(new Frequency().getFrequency().getAsJsonObject("story").get("101"));

        // Story 102 shares destination 5, whose cap of one click is still unused.
        JsonObject other = template("pop_up", "TEMPLATE", "");
        other.addProperty("storyId", 102);
        other.add("destinationFrequencyCapping", capped.get("destinationFrequencyCapping"));
        assertTrue(frequency.checkFrequencyTemplate(other));
        // A single click at destination 5 reaches that cap, so story 102 is now refused.
        frequency.processIncreaseFreq(102, 5, 7, Frequency.KEY_CLICK, null, capped.getAsJsonObject("destinationFrequencyCapping"), null);
        assertFalse(frequency.checkFrequencyTemplate(other));

        // Moving to destination 6 escapes the click cap, while frequencyCappingV2 adds a story cap
        // of one submit_optin, which the submit below reaches.
        other.addProperty("destinationId", 6);
        other.add("frequencyCappingV2", JsonParser.parseString("[{event:'submit_optin',value:1}]"));
        assertTrue(frequency.checkFrequencyTemplate(other));
        frequency.processIncreaseFreq(102, 6, 8, Frequency.KEY_SUBMIT, capped.getAsJsonObject("frequencyCapping"), null, null);
        assertFalse(frequency.checkFrequencyTemplate(other));
    }

    @Test
    public void timeExpireEndsEachTimeUnit() {
        // The end of each period as a date pattern: the hour ends at :59:59.000, the day at
        // 23:59:59.000, the month on its last day (put in place of LAST), and the year on 31
        // December.
        String hour = "yyyy-MM-dd HH:59:59.000", day = "yyyy-MM-dd 23:59:59.000", month = "yyyy-MM-LAST 23:59:59.000", year = "yyyy-12-31 23:59:59.000";
        expires(hour, Calendar.HOUR_OF_DAY, 0, "hourly", 0, "");
        // every 2 hour ends at the end of the next hour, and every 3 day ends at the end of the
        // day two days ahead, so the current unit counts as the first.
        expires(hour, Calendar.HOUR_OF_DAY, 1, "every", 2, "hour");
        expires(day, Calendar.DAY_OF_MONTH, 0, "daily", 0, "");
        expires(day, Calendar.DAY_OF_MONTH, 2, "every", 3, "day");
        int toSunday = 8 - Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // the coming Sunday, a week on from a Sunday
        expires(day, Calendar.DAY_OF_MONTH, toSunday, "weekly", 0, "");
        // every 1 week matches weekly, and every 2 week ends 13 days from today at 23:59:59.
        expires(day, Calendar.DAY_OF_MONTH, toSunday, "every", 1, "week");
        expires(day, Calendar.DAY_OF_MONTH, 13, "every", 2, "week");
        expires(month, Calendar.MONTH, 0, "monthly", 0, "");
        // every 2 month and every 2 year end with the following month or year.
        expires(month, Calendar.MONTH, 1, "every", 2, "month");
        expires(year, Calendar.YEAR, 0, "yearly", 0, "");
        expires(year, Calendar.YEAR, 1, "every", 2, "year");
    }

    /**
     * Shifts now by add units of field, fills the pattern from the shifted date, and compares it
     * with getTimeExpire formatted to the millisecond.
     */
    private static void expires(String pattern, int field, int add, String timeUnit, int timeValue, String unitValue) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, add);
        // LAST is replaced first because SimpleDateFormat has no last-day-of-month letter; the
        // month's maximum is 28 to 31, taken from the shifted date.
        String expected = new SimpleDateFormat(pattern.replace("LAST", String.valueOf(calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))).format(calendar.getTime());
        assertEquals(expected, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(Frequency.getTimeExpire(timeUnit, timeValue, unitValue))));
    }

    @Test
    public void destroyingTheActivityHidesThePopup() throws Exception {
        WebviewPopupWindow window = show(template("pop_up", "TEMPLATE", ""), repository);
        js(window).postMessage("{type:'fenvalor-cdp-campaign-type'}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showing(window, "popupWindow"));
        // Taking the activity through pause, stop and destroy is expected to dismiss both popups
        // and clear the showing flag without any hideTemplate call.
        controller.pause().stop().destroy();
        assertFalse(showing(window, "popupWindow") || showing(window, "overlayPopup") || MediaTemplate.getInstance().isShowingTemplate);
    }
}

/*
 * Process-wide SDK entry point, held in one eagerly created instance. init stores the application
 * context and the portal and props ids, writes a fresh session id and registers activity lifecycle
 * callbacks. It also builds a HelpersPackage holding the preferences helper and a network
 * repository seeded with the saved push token. Methods that use context or helpersPackage need
 * init to have run first, because both fields are null before it. Tracking sends the event, then
 * asks for a media template and shows it when the frequency check passes. Push payloads become job
 * work for the listener service.
 */
package com.fenvalor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.fenvalor.MediaTemplate.Frequency;
import com.fenvalor.MediaTemplate.MediaTemplate;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.Callback;

import org.json.JSONObject;

public class FenvalorSdk {
    private static final String PREFERENCES_NAME = "FenvalorSdk";
    private static final FenvalorSdk instance = new FenvalorSdk();
    /**
     * Starts at DEBUG, which lets debug, info and error messages all through.
     */
    public static Logger logger = Logger.with(LogLevel.DEBUG);
    public static OSHandleChangeRouteTemplate osHandleChangeRouteTemplate;
    /**
     * Static and held in memory only, unlike the opened handler, which goes through the
     * preferences helper and is read back with getCallback.
     */
    private static OSPushUrlCallback pushUrlCallback;

    private LogLevel logLevel = LogLevel.DEBUG;
    private Context context;
    private String portalId;
    private String propsId;
    private String customerId;
    private boolean trackingScreenView;
    private HelpersPackage helpersPackage;

    public enum LogLevel {
        DEBUG, INFO, ERROR, NONE
    }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(Bundle notification);
    }

    public interface OSHandleChangeRouteTemplate {
        void callbackRoute(String route);
    }

    public interface OSPushUrlCallback {
        void callbackUrl(String url);
    }

    private FenvalorSdk() {
    }

    public static FenvalorSdk getInstance() {
        return instance;
    }

    /**
     * Starts the SDK: call once, from the app's Application
     */
    public static FenvalorSdk init(Context context, String portalId, String propsId) {
        instance.context = context.getApplicationContext();
        instance.portalId = portalId;
        instance.propsId = propsId;
        SharedPrefsHelper sharedPrefsHelper = getSharedPrefsHelper(instance.context);
        HelpersPackage helpersPackage = new HelpersPackage();
        helpersPackage.setSharedPrefsHelper(sharedPrefsHelper);
        // Each init writes a new random session id, so each process start gets one when init is
        // called from Application.onCreate.
        sharedPrefsHelper.saveData(SharedPrefsHelper.KEY_SESSION_ID, UUID.randomUUID().toString());
        // The repository starts with whatever push token was saved earlier; setPushToken later
        // passes it a new one through updateToken.
        helpersPackage.setNetworkRepository(new FenvalorNetworkRepositoryImpl(portalId, propsId,
                sharedPrefsHelper.getString(SharedPrefsHelper.KEY_PUSH_TOKEN)));
        instance.helpersPackage = helpersPackage;
        // The application context is cast to Application; one that is not an Application would
        // throw ClassCastException here.
        ActivityLifecycleCallbacks.registerActivityLifecycleCallbacks((Application) instance.context);
        return instance;
    }

    public static SharedPrefsHelper getSharedPrefsHelper(Context context) {
        // Each call builds a new wrapper over the same private preferences file, so every helper
        // sees the same stored values.
        return new SharedPrefsHelper(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
    }

    /**
     * Hands the SDK the app's push token: identifies the device and subscribes it
     */
    public void setPushToken(String token) {
        helpersPackage.getNetworkRepository().updateToken(token);
        // ANDROID_ID, read from secure settings, is the device id handed to the save use case
        // together with the token.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        new SaveTokenUseCase(context, helpersPackage, deviceId, this).run(token);
    }

    public void sendCustomEvent(String eventName, HashMap<String, Object> eventData) {
        new CustomEventUseCase(helpersPackage).run(eventName, eventData);
    }

    public void track(FenvalorTrackEvent event) {
        HashMap<String, Object> body = event.getEventBody();
        // portal_id and prop_id come from the event body itself, not from init; the casts throw
        // ClassCastException if the body holds non-String values under those keys.
        new PushEventUseCase(helpersPackage, (String) body.get("portal_id"), (String) body.get("prop_id")).run(body);
        FenvalorNetworkRepository repository = helpersPackage.getNetworkRepository();
        // A second request with the same body asks the server for an in-app media template to
        // show.
        repository.getMediaJson((String) body.get("portal_id"), (String) body.get("prop_id"), body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                MediaJson mediaJson = response.body() == null ? null : MediaJson.fromJson(response.body());
                // If any layer is missing (no body, status false, no web contents or no contents),
                // the call ends quietly without a template.
                if (mediaJson == null || !mediaJson.isStatus() || mediaJson.getWebContents() == null
                        || mediaJson.getWebContents().getContents() == null) {
                    return;
                }
                // The contents are turned into a Gson tree because Frequency and MediaTemplate
                // take a JsonObject; getAsJsonObject throws if the contents are not a JSON object.
                JsonObject template = new Gson().toJsonTree(mediaJson.getWebContents().getContents()).getAsJsonObject();
                if (new Frequency().checkFrequencyTemplate(template)) {
                    // callbacks run on the main thread
                    MediaTemplate.getInstance().showTemplate(context, template, body, repository);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                logger.error(t, "Unable to get media template");
            }
        });
    }

    public void getReaderSegment(String customerId, APICallback<ReaderSegment> callback) {
        helpersPackage.getNetworkRepository().getReaderSegment(customerId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                JsonObject body = response.body();
                // Requires a JSON object under "data". A missing body, an absent key or a
                // non-object value becomes an IllegalStateException carrying the HTTP status, such
                // as "No reader segment in the answer: 404", and is passed to onFailure.
                if (body == null || !body.has("data") || !body.get("data").isJsonObject()) {
                    callback.onFailure(new IllegalStateException("No reader segment in the answer: " + response.code()));
                    return;
                }
                callback.onResponse(ReaderSegment.fromJson(body.getAsJsonObject("data")));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public static void handleRemoteMessage(Context context, RemoteMessage remoteMessage) {
        Intent work = new Intent();
        // The push's data map is turned into a Bundle and carried as extras, so the listener
        // service receives the same fields.
        work.putExtras(FenvalorSdkPushService.getBundle(remoteMessage.getData()));
        FenvalorPushListenerService.enqueueWork(context, work);
    }

    /**
     * The context argument is not used; this behaves exactly like handleViewTrackingUrl.
     */
    public static void handleTrackingUrl(Context context, String url) {
        handleViewTrackingUrl(url);
    }

    public static void handleViewTrackingUrl(String url) {
        // Runs on the shared cached pool, off the calling thread. Try-with-resources closes the
        // response. Any failure, including a malformed url rejected by Request.Builder, is only
        // logged.
        OperationQueue.sharedInstance().addParallelOperation(() -> {
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                logger.debug("tracking %s: %s", url, response.code());
            } catch (Exception e) {
                logger.error(e, "Unable to request tracking url " + url);
            }
        });
    }

    public void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        getSharedPrefsHelper(context).saveData(SharedPrefsHelper.KEY_OPENED_CALLBACK, handler);
    }

    static void fireNotificationOpenedHandler(Context context, Bundle notification) {
        // The handler is looked up through the passed context rather than the instance's, so this
        // does not depend on init having run; nothing happens when no handler was saved.
        OSNotificationOpenedHandler handler = getSharedPrefsHelper(context).getCallback(SharedPrefsHelper.KEY_OPENED_CALLBACK);
        if (handler != null) {
            handler.notificationOpened(notification);
        }
    }

    public void setPushUrlCallback(OSPushUrlCallback callback) {
        pushUrlCallback = callback;
    }

    static void firePushUrlCallback(Context context, String url) {
        // Null when setPushUrlCallback was never called in this process; the context argument is
        // not used.
        if (pushUrlCallback != null) {
            pushUrlCallback.callbackUrl(url);
        }
    }

    /**
     * Keeps the UTM parameters and click beacon of a deep link, as an opening link's are kept
     */
    public void handleDeeplinkURL(String url) {
        // getQuery returns null for a link without a query, and getUTMMap and getClickBeacon both
        // treat null as nothing to keep.
        String query = Uri.parse(url).getQuery();
        SharedPrefsHelper sharedPrefsHelper = getSharedPrefsHelper(context);
        // The saved KEY_ASSOCIATE_UTM flag decides whether utm_* parameters are kept. For example,
        // query "utm_source=mail&click_bc=abc" with association on stores {"utm_source":"mail"}
        // under KEY_UTM and "abc" under KEY_CLICK_BEACON.
        Map<String, String> utmParams = Utils.getUTMMap(query, sharedPrefsHelper.getBoolean(SharedPrefsHelper.KEY_ASSOCIATE_UTM));
        // An empty result leaves any earlier saved UTM in place rather than clearing it.
        if (!utmParams.isEmpty()) {
            sharedPrefsHelper.saveData(SharedPrefsHelper.KEY_UTM, new JSONObject(utmParams).toString());
        }
        String clickBeacon = Utils.getClickBeacon(query);
        if (!TextUtils.isEmpty(clickBeacon)) {
            sharedPrefsHelper.saveData(SharedPrefsHelper.KEY_CLICK_BEACON, clickBeacon);
        }
    }

    public Bundle getTrackingContext() {
        Bundle trackingContext = new Bundle();
        trackingContext.putString("platform", "ANDROID");
        trackingContext.putString("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        trackingContext.putString("language", Locale.getDefault().getLanguage());
        trackingContext.putString("appPackage", context.getPackageName());
        // If the package lookup fails, appVersion is left out of the bundle and the other entries
        // are still returned.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            trackingContext.putString("appVersion", info.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return trackingContext;
    }

    public HelpersPackage getHelpersPackage() {
        return helpersPackage;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public Context getContext() {
        return context;
    }

    public String getPortalId() {
        return portalId;
    }

    public String getPropsId() {
        return propsId;
    }

    public String getUid() {
        // Read from preferences on each call rather than cached on the instance.
        return getSharedPrefsHelper(context).getString(SharedPrefsHelper.KEY_UID_PUSH_TOKEN);
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
        // Kept both in the field and in preferences under KEY_CUSTOMER_ID, but getCustomerId
        // returns only the field, so after a process restart it is null until set again.
        getSharedPrefsHelper(context).saveData(SharedPrefsHelper.KEY_CUSTOMER_ID, customerId);
    }

    public boolean getTrackingScreenView() {
        return trackingScreenView;
    }

    public void setTrackingScreenView(boolean trackingScreenView) {
        this.trackingScreenView = trackingScreenView;
    }
}

/*
 * Uses Android's application lifecycle callbacks to track which activity is current and whether
 * the app is in the foreground. The callbacks are registered once per process. On create, UTM
 * parameters and a click beacon from the launch URI's query are saved to shared preferences. On
 * start, a screen-view event is tracked if screen tracking is on. On resume, a push payload in the
 * intent extras is opened, skipping a push id equal to the last one handled. The static
 * currentActivity and lastForegroundActivity are shared across callbacks; pause, stop and destroy
 * clear them only when the leaving activity matches.
 */
package com.fenvalor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fenvalor.MediaTemplate.MediaTemplate;

import java.util.Map;

import org.json.JSONObject;

public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Singleton created by registerActivityLifecycleCallbacks; isRegistered reports whether it is
     * non-null.
     */
    private static ActivityLifecycleCallbacks instance;
    private boolean isForeground = false;
    private final static Logger logger = Logger.with(FenvalorSdk.LogLevel.DEBUG);
    /**
     * Set true by any pause and false by any resume; onDestroy clears lastForegroundActivity only
     * while this is true.
     */
    static boolean isActivityPaused;
    private static boolean registeredCallbacks;
    /**
     * The activity from the latest create, start or resume, set back to null when that same
     * activity pauses, stops or is destroyed.
     */
    private static Activity currentActivity;
    /**
     * The activity that was current when it stopped.
     */
    private static Activity lastForegroundActivity;
    /**
     * Push id of the last payload dispatched, so resuming again with the same intent does not open
     * that notification twice.
     */
    private String lastNotificationId = "";

    /**
     * Acts only if the stopping activity is still current; if a pause already cleared
     * currentActivity, or another activity stops, nothing changes.
     */
    private static void onStop(Activity activity) {
        if (currentActivity != null && currentActivity.equals(activity)) {
            lastForegroundActivity = currentActivity;
            currentActivity = null;
        }
    }

    /**
     * Marks the app as not paused and makes this the current activity, then looks in the launch
     * intent for a push payload.
     */
    private void onResume(final Activity activity) {
        ActivityLifecycleCallbacks.isActivityPaused = false;
        currentActivity = activity;

        Intent intentPush = activity.getIntent();
        // No intent or no extras means this is not a launch from a notification.
        if (intentPush == null || intentPush.getExtras() == null) return;

        final Bundle message = intentPush.getExtras();
        if (message.isEmpty()) return;

        final String pushId = message.getString(FenvalorPushReceiver.KEY_PUSH_ID, "");
        // Returns on a repeat of the last id, an empty id, or a missing key. Example: with
        // lastNotificationId "abc", extras {pushId:"abc"} return here, and {pushId:"xyz"} go on.
        if (lastNotificationId.equals(pushId) || pushId.equals("") || message.getString(FenvalorPushReceiver.KEY_PUSH_ID) == null) {
            return;
        }

        // Recorded before dispatch, so a second resume arriving while the background work is still
        // pending is already filtered.
        lastNotificationId = pushId;
        // The payload is opened on OperationQueue's parallel queue with the application context,
        // not on the calling thread.
        OperationQueue.sharedInstance().addParallelOperation(new Runnable() {
            @Override
            public void run() {
                handleNotificationPayload(activity.getApplicationContext(), message);
            }
        });
    }

    /**
     * Any throwable from opening the notification is printed and swallowed, so a bad payload does
     * not propagate out of the queued task.
     */
    public void handleNotificationPayload(Context context, Bundle message) {
        try {
            FenvalorSdkPushService.openNotification(context, message);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Clears lastForegroundActivity only after a pause and only for that same activity, then hides
     * the media template and clears currentActivity by identity.
     */
    private static void onDestroy(Activity activity) {
        logger.debug("onDestroy %s", activity.getComponentName());

        if (isActivityPaused && lastForegroundActivity != null && lastForegroundActivity.equals(activity)) {
            lastForegroundActivity = null;
        }
        // Runs on every destroy, whichever activity it is.
        MediaTemplate.getInstance().hideTemplate();

        if (activity == currentActivity) {
            currentActivity = null;
        }
    }

    /**
     * Null between a pause, stop or destroy of the current activity and the next create, start or
     * resume.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean isActivityPaused() {
        return isActivityPaused;
    }

    private ActivityLifecycleCallbacks() {
        // instance cannot be created from outside of the class
    }

    /**
     * Only the first call creates the instance and registers it; later calls do nothing, whatever
     * application is passed.
     */
    static void registerActivityLifecycleCallbacks(@NonNull Application application) {
        if (instance == null) {
            instance = new ActivityLifecycleCallbacks();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static boolean isRegistered() {
        return instance != null;
    }

    /**
     * True from a resume until the next pause of any activity.
     */
    public boolean isForeground() {
        return isForeground;
    }

    @Override
    public void onActivityCreated(final Activity activity, Bundle bundle) {
        // Set at creation so the activity counts as current before its start callback.
        currentActivity = activity;
        logger.debug("onActivityCreated %s", activity.getComponentName());
        Intent intent = activity.getIntent();
        // Only launches that carry a data URI, such as a deep link, go on to attribution parsing.
        if (intent == null || intent.getData() == null) {
            return;
        }

        Uri uri = intent.getData();
        final SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(FenvalorSdk.getInstance().getContext());
        // The stored flag is passed unchanged to Utils.getUTMMap along with the query string.
        Boolean isAssociate = sharedPrefsHelper.getBoolean(SharedPrefsHelper.KEY_ASSOCIATE_UTM);

        Map<String, String> utmParams = Utils.getUTMMap(uri.getQuery(), isAssociate);
        String atBeacon = Utils.getClickBeacon(uri.getQuery());

        // UTM Params
        if (!utmParams.isEmpty()) {
            // Overwrites any previously stored UTM JSON; an empty map keeps the old value.
            JSONObject json = new JSONObject(utmParams);
            sharedPrefsHelper.saveData(SharedPrefsHelper.KEY_UTM, json.toString());
        }

        // Beacon
        if (!TextUtils.isEmpty(atBeacon)) {
            // An empty or null beacon keeps the previously saved one.
            sharedPrefsHelper.saveData(SharedPrefsHelper.KEY_CLICK_BEACON, atBeacon);
        }
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        currentActivity = activity;
        logger.debug("onActivityStarted %s", activity.getComponentName());
        PackageManager pm = activity.getPackageManager();
        try {
            // If this returns null, unboxing throws a NullPointerException, which the generic
            // catch below only logs.
            Boolean trackingScreenView = FenvalorSdk.getInstance().getTrackingScreenView();
            if (trackingScreenView) {
                // loadLabel gives the manifest label of the activity, falling back to the
                // application's label. info.name is the fully qualified class name sent as
                // screen_name.
                ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                CharSequence label = info.loadLabel(pm);
                String name = info.name;

                FenvalorTrackEvent fenvalorEvent = new FenvalorTrackEvent(FenvalorTrackEvent.EVENT_SCREEN_VIEW);

                Bundle bundle = new Bundle();
                bundle.putString("screen_label", label.toString());
                bundle.putString("screen_name", name);

                fenvalorEvent.setEventProperties(bundle);

                FenvalorSdk.getInstance().track(fenvalorEvent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // We can only fail this if we are referencing an activity which doesn't exists
            // if we are given an activity we can safely assume that its path exists through its component name
            throw new AssertionError("Activity Not Found: " + e.toString());
        } catch (Exception ex) {
            // Any other failure is logged at debug and no screen-view event is sent.
            logger.debug("Unable to track screen view for %s", activity.toString());
        }
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Foreground is set before onResume dispatches any notification payload.
        isForeground = true;
        onResume(activity);
        logger.debug("onActivityStarted %s", activity.getComponentName());

    }

    @Override
    public void onActivityPaused(Activity activity) {
        logger.debug("onActivityPaused %s", activity.getComponentName());
        // Clears foreground and sets paused for any activity, but clears currentActivity only if
        // the paused one is current.
        isForeground = false;
        isActivityPaused = true;
        if (activity == currentActivity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        onStop(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        onDestroy(activity);
    }

    /**
     * Retrieve the referrer for an activity's starting intent. Useful for retrieving the source
     * a user comes from.
     *
     * @return The referrer Uri, if it exists. Below API level 22 it is read from the intent's
     * "android.intent.extra.REFERRER" or "android.intent.extra.REFERRER_NAME" extras.
     * @see <a href="http://developer.android.com/reference/android/app/Activity.html#getReferrer()">getReferrer()</a>
     * for more details.
     */
    public static Uri getReferrer(Activity activity) {
        // API 22 and above use the platform's Activity.getReferrer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return activity.getReferrer();
        }
        return getReferrerCompatible(activity);
    }

    private static Uri getReferrerCompatible(Activity activity) {
        // The referrer extras are read only on API 17 and above; older versions get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Intent intent = activity.getIntent();
            // A parcelable referrer Uri takes precedence over the string referrer name.
            Uri referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
            if (referrer != null) {
                return referrer;
            }

            String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
            if (referrerName != null) {
                try {
                    return Uri.parse(referrerName);
                } catch (ParseException e) {
                    // Do nothing.
                }
            }
        }
        // Null when neither extra is present or the API level is below 17.
        return null;
    }


}

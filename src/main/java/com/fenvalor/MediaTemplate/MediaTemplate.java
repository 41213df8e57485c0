/*
 * Shows at most one web-view popup at a time through a lazily created singleton. showTemplate
 * picks an Activity whose window is attached, marks a template as showing and builds a
 * WebviewPopupWindow from the data, event and repository. hideTemplate dismisses that popup, which
 * is held in a static field, and is the only place the showing flag is cleared.
 */
package com.fenvalor.MediaTemplate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;

import com.fenvalor.ActivityLifecycleCallbacks;
import com.fenvalor.FenvalorNetworkRepository;
import com.fenvalor.FenvalorSdk;
import com.fenvalor.Logger;
import com.google.gson.JsonObject;

import java.util.HashMap;

public class MediaTemplate {
    private static final Logger logger = Logger.with(FenvalorSdk.getInstance().getLogLevel());

    @SuppressLint("StaticFieldLeak")
    private static MediaTemplate instance = null;

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized MediaTemplate getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new MediaTemplate();
        return instance;
    }

    /**
     * Set before the popup is built and cleared only by hideTemplate, so showTemplate ignores
     * every request in between.
     */
    boolean isShowingTemplate = false;

    @SuppressLint("StaticFieldLeak")
    static WebviewPopupWindow webviewPopupWindow;

    /**
     * Ready means the decor view has an application window token; from API 23, the level that
     * added getRootWindowInsets, the root window insets must also exist.
     */
    static boolean isActivityFullyReady(@NonNull Activity activity) {
        boolean isAppTokenReady = activity.getWindow().getDecorView().getApplicationWindowToken() != null;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return isAppTokenReady;
        }
        View decorView = activity.getWindow().getDecorView();
        boolean isInsetsReady = decorView.getRootWindowInsets() != null;
        return isAppTokenReady && isInsetsReady;
    }

    public synchronized void showTemplate(Context context, JsonObject data, HashMap<String, Object> event, FenvalorNetworkRepository networkRepository) {
        if (instance.isShowingTemplate) {
            return;
        }

        // A passed Activity that is not ready ends the call instead of falling back to the current
        // activity.
        if (context instanceof Activity && !isActivityFullyReady((Activity) context)) {

            return;
        }

        Context popupContext = null;
        logger.debug("ActivityLifecycleCallbacks.getCurrentActivity %s", ActivityLifecycleCallbacks.getCurrentActivity() );

        // A non-Activity context is replaced by the activity tracked by
        // ActivityLifecycleCallbacks; if none is tracked, nothing is shown and the flag stays
        // false.
        if (context instanceof Activity && isActivityFullyReady((Activity) context)) {
            logger.debug("isActivityFullyReady %s", ActivityLifecycleCallbacks.getCurrentActivity() );
            popupContext = context;
        } else if (ActivityLifecycleCallbacks.getCurrentActivity() != null) {
            logger.debug("ActivityLifecycleCallbacks.getCurrentActivity %s", ActivityLifecycleCallbacks.getCurrentActivity() );
            popupContext = ActivityLifecycleCallbacks.getCurrentActivity();
        }

        if (popupContext == null) {
            logger.debug("Popup context is null.");
            return;
        }

        this.isShowingTemplate = true;

        webviewPopupWindow = new WebviewPopupWindow(popupContext, data, event, networkRepository);
        webviewPopupWindow.processTemplate();
    }

    /**
     * Does nothing if no popup was ever created; otherwise it dismisses the last popup and lets
     * the next showTemplate proceed.
     */
    public void hideTemplate() {
        if(webviewPopupWindow != null){
            webviewPopupWindow.dismissPopup();
            this.isShowingTemplate = false;
        }
    }
}

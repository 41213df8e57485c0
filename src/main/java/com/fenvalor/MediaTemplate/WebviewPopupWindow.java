/*
 * Shows a campaign described by a JSON template as a WebView inside a PopupWindow, usually with a
 * full-screen transparent overlay window shown beneath it. processTemplate chooses one of two
 * paths from designMode. The standard path inflates both windows at once and loads a hosted page;
 * the windows stay hidden until that page posts a type or size message through the JavaScript
 * bridge. The CODE_MODE path chains two network calls, the second signed, then builds, shows,
 * sizes and positions the windows from the returned HTML and codeModeSettings. Both bridges record
 * submits and clicks, forward tracking URLs and routes, and close through dismissPopup, which
 * tears down the windows and WebView that all these paths share.
 */
package com.fenvalor.MediaTemplate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.fenvalor.FenvalorNetworkRepository;
import com.fenvalor.FenvalorSdk;
import com.fenvalor.FenvalorTrackEvent;
import com.fenvalor.OSUtils;
import com.fenvalor.R;
import com.fenvalor.Utils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance drives one template display. After dismissPopup both window fields are null, so
 * every show and update helper returns false until a show method builds new windows.
 */
public class WebviewPopupWindow {
    private final Context context;
    /**
     * Keys read from this object are template, designMode, storyId, zoneId, variantId,
     * destinationId, javascript and the three optional capping objects. A missing required key
     * makes Gson's get return null, and the following getAs call then throws.
     */
    private final JsonObject template;
    private PopupWindow popupWindow;
    private PopupWindow overlayPopup;
    /**
     * Set to true the first time a bridge message shows the windows and never reset in this class,
     * so later size messages only resize and reposition the window.
     */
    private boolean isShowing = false;
    private View overlayView;
    private View popupView;
    private WebView webView;
    /**
     * Filled from the view-info response in CODE_MODE. initializeWebViewCodeMode loads it, so it
     * has to be assigned before initializeWebView runs.
     */
    private String htmlContent;
    /**
     * True for floating_bar and slide_in. Such templates get a slide-up animation and are shown
     * with Gravity.BOTTOM by the standard bridge.
     */
    private boolean isFloating = false;
    private String designMode = "";
    /**
     * True for full_screen and gamified. It only affects the standard path, where it gives the
     * popup a MATCH_PARENT height instead of WRAP_CONTENT.
     */
    private boolean isFullScreen = false;
    /**
     * Written by the first CODE_MODE response and read by the nested second callback to size the
     * WebView.
     */
    private JsonObject codeModeSettings;
    /**
     * The caller's map is mutated in CODE_MODE. It receives the selected ids and is then used both
     * for the signature and as the payload of both requests.
     */
    private HashMap<String, Object> event;
    private FenvalorNetworkRepository networkRepository;


    public WebviewPopupWindow(Context context, JsonObject template, HashMap<String, Object> event, FenvalorNetworkRepository networkRepository) {
        this.context = context;
        this.template = template;
        this.event = event;
        this.networkRepository = networkRepository;
        // Both template and designMode are required; if either is absent, construction throws
        // before any window exists.
        String templateType = template.get("template").getAsString();
        String[] values = {"floating_bar", "slide_in"};
        // For example, "slide_in" sets isFloating and leaves isFullScreen false, while "pop_up"
        // leaves both flags false.
        boolean contains = Arrays.asList(values).contains(templateType);
        if (contains) {
            isFloating = true;
        }
        String[] valuesFullScreen = {"full_screen", "gamified"};
        boolean containsFullScreen = Arrays.asList(valuesFullScreen).contains(templateType);
        if (containsFullScreen) {
            isFullScreen = true;
        }
        this.designMode = template.get("designMode").getAsString();

    }


    /**
     * Tears down both windows and the WebView and clears the showing flag. Dismissing popupWindow
     * fires the OnDismissListener installed by the show methods, which calls this method again;
     * the isShowing checks keep a window that is already closed from being dismissed a second
     * time.
     */
    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (overlayPopup != null && overlayPopup.isShowing()) {
            overlayPopup.dismiss();
        }
        // Setting both fields to null makes the show and update helpers no-ops, so a late bridge
        // message or a late layout Runnable cannot bring back a closed popup.
        overlayPopup = null;
        popupWindow = null;
        if (webView != null) {
            webView.destroy();
        }
        // Every dismissal path, including network failures and bridge close messages, ends by
        // clearing isShowingTemplate on the MediaTemplate singleton.
        MediaTemplate.getInstance().isShowingTemplate = false;
    }

    /**
     * Moves the popup; returns false instead of throwing when the popup
     * is gone or PopupWindow.update fails.
     */
    private boolean updatePopupWindowSafely(int xOffset, int yOffset) {
        if (popupWindow == null) {
            FenvalorSdk.logger.debug("Skip popup update because popupWindow is null");
            return false;
        }
        try {
            // Passing -1 as width and height keeps the window's current size, so only the offsets
            // change. The offsets are applied using the gravity the window was shown with.
            popupWindow.update(xOffset, yOffset, -1, -1);
            return true;
        } catch (RuntimeException e) {
            FenvalorSdk.logger.error(e, "Unable to update popup window");
            return false;
        }
    }

    /**
     * Shows the content window using popupView as the parent argument of showAtLocation. Every
     * caller ignores the boolean result.
     */
    private boolean showPopupWindowSafely(int gravity, int xOffset, int yOffset) {
        if (popupWindow == null || popupView == null) {
            FenvalorSdk.logger.debug("Skip popup show because popupWindow or popupView is null");
            return false;
        }
        try {
            popupWindow.showAtLocation(popupView, gravity, xOffset, yOffset);
            return true;
        } catch (RuntimeException e) {
            FenvalorSdk.logger.error(e, "Unable to show popup window");
            return false;
        }
    }

    /**
     * Same pattern as the content window, applied to the full-screen overlay. Every caller ignores
     * the result, and floating_bar templates never call it.
     */
    private boolean showOverlayPopupSafely(int gravity, int xOffset, int yOffset) {
        if (overlayPopup == null || overlayView == null) {
            FenvalorSdk.logger.debug("Skip overlay show because overlayPopup or overlayView is null");
            return false;
        }
        try {
            overlayPopup.showAtLocation(overlayView, gravity, xOffset, yOffset);
            return true;
        } catch (RuntimeException e) {
            FenvalorSdk.logger.error(e, "Unable to show overlay popup");
            return false;
        }
    }


    /**
     * Dispatches on the exact string "CODE_MODE"; any other designMode, including an empty one,
     * takes the standard path. Exceptions thrown synchronously are printed and dropped, so the
     * caller never sees them.
     */
    public void processTemplate() {
        try {
            if (TextUtils.equals(designMode, "CODE_MODE")) {
                showPopupWindowCodeMode();
            } else {
                showPopupWindow();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds both windows and the WebView but shows neither of them. They first appear when the
     * loaded page sends a campaign-type or size message to OSJavaScriptInterface.
     */
    public void showPopupWindow() {
        // Inflate the overlay layout
        overlayView = LayoutInflater.from(context).inflate(R.layout.overlay, null);
        // The overlay covers the whole screen behind the content window and is shown for every
        // template type except floating_bar.
        overlayPopup = new PopupWindow(overlayView,
                ViewGroup.LayoutParams.MATCH_PARENT, // Use MATCH_PARENT for full width
                ViewGroup.LayoutParams.MATCH_PARENT  // Use MATCH_PARENT for full height
        );
        overlayPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Inflate the popup layout
        popupView = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null);
        // Create the PopupWindow
        popupView.setBackgroundColor(Color.TRANSPARENT);
        // A full_screen or gamified template fills the screen. Any other type wraps its height
        // around the WebView, which the size messages resize later.
        if (isFullScreen) {
            popupWindow = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT, // Width
                    ViewGroup.LayoutParams.MATCH_PARENT // Height
            );
        } else {
            popupWindow = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT, // Width
                    ViewGroup.LayoutParams.WRAP_CONTENT // Height
            );
        }

        String[] values = {"floating_bar"};
        String templateType = template.get("template").getAsString();
        boolean contains = Arrays.asList(values).contains(templateType);
        // floating_bar is the only type kept non-focusable and left open on outside touches.
        // Because it also gets no overlay, the screen underneath keeps receiving input while the
        // bar is visible.
        if (contains) {
            popupWindow.setOutsideTouchable(false); // Keep popup open when touching outside
            popupWindow.setFocusable(false); // Make it non-focusable (can still receive clicks)
        } else {
            popupWindow.setOutsideTouchable(true); // Dismiss popup when touching outside
            popupWindow.setFocusable(true); // Make it focusable
        }

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setTouchable(true); // Allow interaction with elements inside the popup
        popupWindow.setClippingEnabled(false); // Prevent clipping of content outside popup bounds

        // The slide-up animation runs on the content view, and the input-method animation style
        // applies to the window itself.
        if (isFloating) {
            // Load the animation from XML
            Animation slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
            // Apply animation to the content view
            popupView.startAnimation(slideUpAnimation);
            popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        }
        // Needs popupView to be inflated already, because the WebView is looked up inside it. This
        // call also starts loading the page whose messages will show the windows.
        initializeWebView(popupView);
        // Set the dismiss listener
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissPopup();
            }
        });

    }

    @SuppressLint({"InflateParams", "WrongViewCast", "ClickableViewAccessibility"})
    public void showPopupWindowCodeMode() {
        try {
            // A missing id throws here; the catch at the end of this method prints the error
            // before any request is sent.
            int storyId = this.template.get("storyId").getAsInt();
            int zoneId = this.template.get("zoneId").getAsInt();
            int variantId = this.template.get("variantId").getAsInt();
            String templateType = this.template.get("template").getAsString();
            // These keys are written into the shared event map before signing, so the signature
            // and both requests carry them.
            this.event.put("selected_story_id", storyId);
            this.event.put("selected_variant_id", variantId);
            this.event.put("selected_zone_id",zoneId);
            this.event.put("selected_view_id","optin");

            long timestamp = System.currentTimeMillis();
            String requestId = UUID.randomUUID().toString();
            // The signed text is the event's JSON followed directly by the timestamp and the
            // request id. For example, event {"a":1}, timestamp 1000 and request id "u" give
            // {"a":1}1000u.
            String rawToSign =  Utils.convertNestedMapToJson(event) + timestamp + requestId;
            // getBytes with a charset name declares a checked encoding exception, which the outer
            // catch also covers.
            byte[] rawBytes = rawToSign.getBytes("UTF-8");
            String signature = PemUtil.signData(rawBytes);
            FenvalorSdk.logger.debug("signature %s", signature);
            FenvalorSdk.logger.debug("timestamp %s", timestamp);
            FenvalorSdk.logger.debug("uid %s", requestId);
            FenvalorSdk.logger.debug("event %s", Utils.convertNestedMapToJson(event));
            // First request. Retrofit delivers enqueue callbacks on the Android main thread by
            // default, and the view creation in the nested callback depends on that.
            Call<JsonObject> callInfo = this.networkRepository.getTemplateInfo(event);
            callInfo.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject responseData = response.body();
                    // Each level (body, data, codeModeSettings) is checked in turn. When a level
                    // is missing, dismissPopup runs even though nothing has been shown yet, which
                    // still clears the shared showing flag.
                    if (responseData == null) {
                        dismissPopup();
                        return;
                    }
                    JsonObject data = responseData.getAsJsonObject("data");
                    if (data == null) {
                        dismissPopup();
                        return;
                    }
                    JsonObject codeModeSettingsFromTemplate = data.getAsJsonObject("codeModeSettings");
                    if (codeModeSettingsFromTemplate == null) {
                        dismissPopup();
                        return;
                    }
                    // Falls back to an empty object when options is absent or is not an object, so
                    // each later has() check simply keeps its default.
                    JsonObject options = data.get("options") instanceof JsonObject ? data.getAsJsonObject("options") : new JsonObject();

                    // Stored in the field so the nested callback, and its logging, can read it
                    // after the second request returns.
                    WebviewPopupWindow.this.codeModeSettings = codeModeSettingsFromTemplate;
                    // Second request. It reuses the timestamp, request id and signature computed
                    // once above, together with the same event map.
                    Call<JsonObject> callTemplateInfo = networkRepository.getViewInfo(String.valueOf(timestamp), signature, requestId, event);
                    callTemplateInfo.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            JsonObject responseData = response.body();
                            FenvalorSdk.logger.debug("response getViewInfo %s", response);
                            if (responseData == null) {
                                dismissPopup();
                                return;
                            }

                            FenvalorSdk.logger.debug("template info responseData: %s", responseData);
                            FenvalorSdk.logger.debug("codeModeSettings %s: ", codeModeSettings);

                            JsonObject data = responseData.getAsJsonObject("data");
                            if (data == null) {
                                dismissPopup();
                                return;
                            }

                            JsonObject content = data.getAsJsonObject("content");
                            if (content == null) {
                                dismissPopup();
                                return;
                            }
                            // Treats a missing html key and a JSON null alike. In that case no
                            // window is built and dismissPopup is not called.
                            String html = content.has("html") && !content.get("html").isJsonNull()
                                    ? content.get("html").getAsString()
                                    : null;
                            if (html != null) {
                                // Assigned before initializeWebView, because the code-mode
                                // initializer loads this string into the WebView.
                                htmlContent = html;

                                // Inflate the overlay layout
                                overlayView = LayoutInflater.from(context).inflate(R.layout.overlay, null);
                                overlayPopup = new PopupWindow(overlayView,
                                        ViewGroup.LayoutParams.MATCH_PARENT, // Use MATCH_PARENT for full width
                                        ViewGroup.LayoutParams.MATCH_PARENT  // Use MATCH_PARENT for full height
                                );
                                overlayPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                popupView = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null);
                                popupView.setBackgroundColor(Color.TRANSPARENT);
                                // Create the PopupWindow

                                popupWindow = new PopupWindow(
                                        popupView,
                                        ViewGroup.LayoutParams.MATCH_PARENT, // Width
                                        ViewGroup.LayoutParams.MATCH_PARENT // Height
                                );

                                // Unlike the standard path, every code-mode template is
                                // non-focusable and ignores outside touches, so only a close
                                // message or an explicit dismiss removes it.
                                popupWindow.setOutsideTouchable(false);
                                popupWindow.setFocusable(false); // Make it non-focusable (can still receive clicks)

                                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                popupWindow.setTouchable(true); // Allow interaction with elements inside the popup
                                popupWindow.setClippingEnabled(false); // Prevent clipping of content outside popup bounds

                                initializeWebView(popupView);

                                // The overlay is skipped for floating_bar, matching the standard
                                // path.
                                if(!TextUtils.equals(templateType, "floating_bar")) {
                                    showOverlayPopupSafely(Gravity.CENTER, 0, 0);
                                }
                                // Shown centered at offset 0,0 first; the main-thread Runnable
                                // below then moves it to its computed position.
                                showPopupWindowSafely(Gravity.CENTER, 0, 0);

                                // Set the dismiss listener
                                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        dismissPopup();
                                    }
                                });
                                // codeModeSettings must contain height, heightSuffix, width and
                                // widthSuffix. displayArea is optional and defaults to safe-area.
                                float height = codeModeSettings.get("height").getAsFloat();
                                String heightSuffix = codeModeSettings.get("heightSuffix").getAsString();
                                float width = codeModeSettings.get("width").getAsFloat();
                                String widthSuffix = codeModeSettings.get("widthSuffix").getAsString();
                                String displayArea = "safe-area";
                                if(codeModeSettings.get("displayArea") != null) displayArea = codeModeSettings.get("displayArea").getAsString();

                                float density = context.getResources().getDisplayMetrics().density;
                                // The safe-area mode uses DisplayMetrics.heightPixels. Any other
                                // displayArea uses Utils.getBestScreenHeight.
                                float heightTemplate = Utils.getBestScreenHeight(context);
                                if(TextUtils.equals(displayArea, "safe-area")) {
                                    heightTemplate = context.getResources().getDisplayMetrics().heightPixels;
                                }
                                float widthTemplate =  context.getResources().getDisplayMetrics().widthPixels;

                                float finalHeightTemplate = heightTemplate;
                                float finalWidthTemplate = widthTemplate;
                                // Suffix "%" scales the screen width, so 80 on a 1080 px screen
                                // gives 864. Suffix "px" multiplies by density, so 300 at density
                                // 2.75 gives 825.5, which the int cast later turns into 825. Any
                                // other suffix keeps the full screen width.
                                if (TextUtils.equals(widthSuffix, "%")) {
                                    finalWidthTemplate = widthTemplate * width/100;
                                } else if(TextUtils.equals(widthSuffix, "px")){
                                    finalWidthTemplate = (width * density + 0.5f);
                                }

                                // Height follows the same rules against heightTemplate. For
                                // example, 50 with suffix "%" on a 2000 px height gives 1000.
                                if (TextUtils.equals(heightSuffix, "%")) {
                                    finalHeightTemplate = heightTemplate * height/100;
                                } else if(TextUtils.equals(heightSuffix, "px")){
                                    finalHeightTemplate = (height * density + 0.5f);
                                }

                                // Clamped so the WebView never exceeds the screen; a computed
                                // width of 1200 on a 1080 px screen renders at 1080.
                                final float finalWidthTemplateRender = Math.min(finalWidthTemplate, widthTemplate);
                                final float finalHeightTemplateRender = Math.min(finalHeightTemplate, heightTemplate);

                                // Any value other than "bottom" is handled as top placement by the
                                // Runnable below.
                                String floatingbarPosition = "bottom";

                                if(options.has("floatingBarPosition")) {
                                    floatingbarPosition = options.get("floatingBarPosition").getAsString();
                                }

                                FenvalorSdk.logger.debug("options %s", options);

                                int bottom = 0;
                                int top = 0;
                                int left = 0;
                                String positionSuffix = "px";

                                // Each position field is read only when it has the expected
                                // primitive type; a missing or mistyped field keeps its default of
                                // 0, or "px" for the suffix.
                                if (options.has("positionSettings")) {
                                    JsonObject positionSetting = options.getAsJsonObject("positionSettings");
                                    if (positionSetting.has("positionSuffix") &&
                                            positionSetting.get("positionSuffix").isJsonPrimitive() &&
                                            positionSetting.get("positionSuffix").getAsJsonPrimitive().isString()) {
                                        positionSuffix = positionSetting.get("positionSuffix").getAsString();
                                    }

                                    if (positionSetting.has("bottom") &&
                                            positionSetting.get("bottom").isJsonPrimitive() &&
                                            positionSetting.get("bottom").getAsJsonPrimitive().isNumber()) {
                                        bottom = positionSetting.get("bottom").getAsInt();
                                    }

                                    if (positionSetting.has("top") &&
                                            positionSetting.get("top").isJsonPrimitive() &&
                                            positionSetting.get("top").getAsJsonPrimitive().isNumber()) {
                                        top = positionSetting.get("top").getAsInt();
                                    }

                                    if (positionSetting.has("left") &&
                                            positionSetting.get("left").isJsonPrimitive() &&
                                            positionSetting.get("left").getAsJsonPrimitive().isNumber()) {
                                        left = positionSetting.get("left").getAsInt();
                                    }
                                }

                                // By default offsets are treated as density-independent units, so
                                // bottom 20 at density 3 gives 60.5, and the int cast later gives
                                // 60.
                                float finalBottom = (bottom * density + 0.5f);
                                float finalTop = (top * density + 0.5f);
                                float finalLeft = (left * density + 0.5f);

                                // With suffix "%", top and bottom scale heightTemplate and left
                                // scales the screen width; bottom 10 on a 2000 px height gives
                                // 200.
                                if(positionSuffix.equals("%")) {
                                    finalBottom = (heightTemplate * bottom)/100;
                                    finalTop = (heightTemplate * top)/100;
                                    finalLeft = (widthTemplate * left)/100;
                                }
                                String finalFloatingbarPosition = floatingbarPosition;
                                FenvalorSdk.logger.debug("finalHeightTemplate %s", finalHeightTemplate);
                                FenvalorSdk.logger.debug("heightScreen %s", heightTemplate);

                                // Copied into locals so the anonymous Runnable can capture them.
                                // templateHeight is the unclamped height, while the render values
                                // are clamped to the screen.
                                float templateHeight = finalHeightTemplate;
                                float bottomOffset = finalBottom;
                                float topOffset = finalTop;
                                float leftOffset = finalLeft;
                                float screenHeight = heightTemplate;
                                String finalDisplayArea = displayArea;
                                // Layout params and window updates must run on the main thread.
                                OSUtils.runOnMainUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                                        if (layoutParams == null) {
                                            layoutParams = new ViewGroup.LayoutParams((int) finalWidthTemplateRender, (int) finalHeightTemplateRender);
                                        } else {
                                            layoutParams.height = (int) finalHeightTemplateRender;
                                            layoutParams.width = (int) finalWidthTemplateRender;
                                        }
                                        // The status bar height is added only in safe-area mode,
                                        // so the offsets there are counted from below the status
                                        // bar.
                                        int heightStatusBar = Utils.getStatusBarHeight(context);

                                        if (templateType.equals("floating_bar")) {
                                            int xPosition = (int) leftOffset;

                                            if (finalFloatingbarPosition.equals("bottom")) {
                                                if(TextUtils.equals(finalDisplayArea,"safe-area")) {
                                                    // Bottom placement: y = screenHeight - bottomOffset
                                                    // - templateHeight (+ status bar in safe-area). With
                                                    // 2000, 60, 300 and 80 that gives y = 1720.
                                                    if(!updatePopupWindowSafely(xPosition, (int) (screenHeight - bottomOffset - templateHeight + heightStatusBar))) {
                                                        return;
                                                    }
                                                } else {
                                                    if(!updatePopupWindowSafely(xPosition, (int) (screenHeight - bottomOffset - templateHeight))) {
                                                        return;
                                                    }
                                                }
                                            } else {
                                                if(TextUtils.equals(finalDisplayArea,"safe-area")) {
                                                    // Top placement uses the top offset directly, plus
                                                    // the status bar height in safe-area mode.
                                                    if(!updatePopupWindowSafely(xPosition, (int) (topOffset + heightStatusBar))) {
                                                        return;
                                                    }
                                                } else {
                                                    if(!updatePopupWindowSafely(xPosition, (int) topOffset)) {
                                                        return;
                                                    }
                                                }
                                            }
                                        } else {
                                            // Non-bar templates are centered. The int cast happens
                                            // before the division, so a 1080 px screen and an 864
                                            // px width give x = 108.
                                            int xPosition = (int) (widthTemplate - finalWidthTemplateRender)/2;
                                            int yPosition = (int) (screenHeight - finalHeightTemplateRender)/2;
                                            if(TextUtils.equals(finalDisplayArea,"safe-area")) {
                                                // Math.max keeps offsets at zero or above; a failed
                                                // update returns before the WebView is resized.
                                                if(!updatePopupWindowSafely(Math.max(xPosition,0), Math.max(yPosition + heightStatusBar,0))) {
                                                    return;
                                                }
                                            } else {
                                                if (!updatePopupWindowSafely(Math.max(xPosition, 0), Math.max(yPosition, 0))) {
                                                    return;
                                                }
                                            }
                                        }
                                        // The WebView is resized only after the window has moved
                                        // successfully.
                                        webView.setLayoutParams(layoutParams);
                                    }
                                });
                                // The impression and viewable URLs are both sent right after the
                                // layout is scheduled. A missing key becomes an empty string and
                                // is skipped.
                                JsonObject trackingUrls = data.getAsJsonObject("trackingUrls");
                                if (trackingUrls != null) {
                                    String impressionTracking = (trackingUrls.get("impression") != null) ? trackingUrls.get("impression").getAsString() : "";
                                    String viewableTracking = (trackingUrls.get("viewable") != null) ? trackingUrls.get("viewable").getAsString() : "";
                                    if (!TextUtils.isEmpty(impressionTracking)) {
                                        FenvalorSdk.handleViewTrackingUrl(impressionTracking);
                                    }
                                    if (!TextUtils.isEmpty(viewableTracking)) {
                                        FenvalorSdk.handleViewTrackingUrl(viewableTracking);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // A network failure on the view-info request closes the popup that the
                            // first step left unbuilt and clears the showing flag.
                            t.printStackTrace();
                            dismissPopup();
                        }
                    });
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    t.printStackTrace();
                    dismissPopup();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity. The catch turns a
     * missing handler for the URI, an ActivityNotFoundException, into a log entry.
     */
    private void openUrlExternally(Uri uri) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
        } catch (RuntimeException e) {
            FenvalorSdk.logger.error(e, "Unable to open url");
        }
    }

    /**
     * Requires popupView to be inflated, since the WebView is found by id inside it. The WebView
     * is then set up by the initializer matching designMode.
     */
    private void initializeWebView(View popupView) {
        webView = popupView.findViewById(R.id.fenvalorDialogWebView);
        if(TextUtils.equals(designMode, "CODE_MODE")) {
            initializeWebViewCodeMode();
        } else {
            initializeWebView();
        }
    }


    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initializeWebView() {
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        // The portal and property ids from the SDK singleton are passed to the hosted page as
        // query parameters.
        String templatePageUrl = "https://st-media-template.example/html/mobile.html?v=2234&portalId=" + FenvalorSdk.getInstance().getPortalId() + "&propsId=" + FenvalorSdk.getInstance().getPropsId();
        // Captured once so the link handler below can tell whether a navigation stays on the
        // template page's host.
        final String templateHost = Uri.parse(templatePageUrl).getHost();
        webView.loadUrl(templatePageUrl);

        // Registers the bridge whose postMessage calls show, resize and close this popup.
        webView.addJavascriptInterface(new OSJavaScriptInterface(this.template), OSJavaScriptInterface.JS_OBJ_NAME);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only an https link to the same host as the template page (host compared without
                // case) loads inside the WebView. Anything else, for example http on the same host
                // or any other host, goes to an external app. Returning true stops the WebView
                // from handling the link itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri uri = request.getUrl();
                    if (templateHost != null
                            && templateHost.equalsIgnoreCase(uri.getHost())
                            && "https".equalsIgnoreCase(uri.getScheme())) {
                        view.loadUrl(uri.toString());
                    } else {
                        openUrlExternally(uri);
                    }
                }
                return true;
            }



            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs the template's javascript string in the finished page; the template must
                // contain that key.
                String code = template.get("javascript").getAsString();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(code, null);
                    Frequency freq = new Frequency();
                    int storyId = template.get("storyId").getAsInt();
                    int destinationId = template.get("destinationId").getAsInt();
                    int zoneId = template.get("zoneId").getAsInt();
                    JsonObject frequencyCapping = null;
                    JsonObject destinationFrequencyCapping = null;
                    JsonObject zoneFrequencyCapping = null;
                    if (template.get("frequencyCapping") != null && !template.get("frequencyCapping").isJsonNull())
                        frequencyCapping = template.get("frequencyCapping").getAsJsonObject();
                    if (template.get("destinationFrequencyCapping") != null && !template.get("destinationFrequencyCapping").isJsonNull())
                        destinationFrequencyCapping = template.get("destinationFrequencyCapping").getAsJsonObject();
                    if (template.get("zoneFrequencyCapping") != null && !template.get("zoneFrequencyCapping").isJsonNull())
                        zoneFrequencyCapping = template.get("zoneFrequencyCapping").getAsJsonObject();
                    // Passes the impression to Frequency.processIncreaseFreq only when at least
                    // one of the three capping objects is present.
                    if (frequencyCapping != null || destinationFrequencyCapping != null || zoneFrequencyCapping != null) {
                        freq.processIncreaseFreq(storyId, destinationId, zoneId, Frequency.KEY_IMPRESSION, frequencyCapping, destinationFrequencyCapping, zoneFrequencyCapping);
                    }
                }
            }
        });

        // A default WebChromeClient is attached.
        webView.setWebChromeClient(new WebChromeClient());
    }


    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initializeWebViewCodeMode() {
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        // Loads htmlContent with a null base URL, so the WebView uses its default blank base for
        // the page.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);

        webView.addJavascriptInterface(new OSJavaScriptCodeModeInterface(this.template), OSJavaScriptCodeModeInterface.JS_OBJ_NAME);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Every link the page tries to open is handed to openUrlExternally; none load
                    // inside the WebView.
                    openUrlExternally(request.getUrl());
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Records the impression through the same capping check as the standard mode, but
                // runs no template javascript.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Frequency freq = new Frequency();
                    int storyId = template.get("storyId").getAsInt();
                    int destinationId = template.get("destinationId").getAsInt();
                    int zoneId = template.get("zoneId").getAsInt();
                    JsonObject frequencyCapping = null;
                    JsonObject destinationFrequencyCapping = null;
                    JsonObject zoneFrequencyCapping = null;
                    if (template.get("frequencyCapping") != null && !template.get("frequencyCapping").isJsonNull())
                        frequencyCapping = template.get("frequencyCapping").getAsJsonObject();
                    if (template.get("destinationFrequencyCapping") != null && !template.get("destinationFrequencyCapping").isJsonNull())
                        destinationFrequencyCapping = template.get("destinationFrequencyCapping").getAsJsonObject();
                    if (template.get("zoneFrequencyCapping") != null && !template.get("zoneFrequencyCapping").isJsonNull())
                        zoneFrequencyCapping = template.get("zoneFrequencyCapping").getAsJsonObject();
                    if (frequencyCapping != null || destinationFrequencyCapping != null || zoneFrequencyCapping != null) {
                        freq.processIncreaseFreq(storyId, destinationId, zoneId, Frequency.KEY_IMPRESSION, frequencyCapping, destinationFrequencyCapping, zoneFrequencyCapping);
                    }
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Bridge for the standard mode. JavaScript-interface methods run on a WebView background
     * thread, so every window change here is posted with runOnMainUIThread.
     */
    class OSJavaScriptInterface {
        private JsonObject template;
        private boolean isWaiting = false;
        final static String JS_OBJ_NAME = "FenvalorAndroid";
        final static String EVENT_TYPE_KEY = "type";
        /**
         * Size message type. It resizes and repositions the window and is throttled by isWaiting.
         */
        final static String EVENT_CHANGE_SIZE = "fenvalor-cdp-campaign-size";
        final static String EVENT_CHANGE_BORDER_RADIUS = "fenvalor-cdp-campaign-change-border-radius";
        final static String EVENT_CAMPAIGN_CHANGE_ROUTE = "fenvalor-cdp-campaign-change-route";
        final static String EVENT_CAMPAIGN_CLOSE = "fenvalor-cdp-webview-closed";
        final static String EVENT_CAMPAIGN_ACTION_SUBMIT = "mt.Action.submit";
        final static String EVENT_CAMPAIGN_TYPE = "fenvalor-cdp-campaign-type";


        public OSJavaScriptInterface(JsonObject template) {
            this.template = template;
        }

        private final Handler handler = new Handler(Looper.getMainLooper()); // Main thread handler
        private Runnable myRunnable;


        @JavascriptInterface
        public void postMessage(String message) {
            try {
                String templateType = this.template.get("template").getAsString();
                JSONObject jsonObject = new JSONObject(message);
                String messageType = jsonObject.getString(EVENT_TYPE_KEY);
                float density = context.getResources().getDisplayMetrics().density;
                FenvalorSdk.logger.debug("messageType %s", messageType);
                Frequency freq = new Frequency();
                int storyId = this.template.get("storyId").getAsInt();
                int destinationId = this.template.get("destinationId").getAsInt();
                int zoneId = this.template.get("zoneId").getAsInt();
                JsonObject frequencyCapping = null;
                JsonObject destinationFrequencyCapping = null;
                JsonObject zoneFrequencyCapping = null;
                if (this.template.get("frequencyCapping") != null && !this.template.get("frequencyCapping").isJsonNull())
                    frequencyCapping = this.template.get("frequencyCapping").getAsJsonObject();
                if (this.template.get("destinationFrequencyCapping") != null && !this.template.get("destinationFrequencyCapping").isJsonNull())
                    destinationFrequencyCapping = this.template.get("destinationFrequencyCapping").getAsJsonObject();
                if (this.template.get("zoneFrequencyCapping") != null && !this.template.get("zoneFrequencyCapping").isJsonNull())
                    zoneFrequencyCapping = this.template.get("zoneFrequencyCapping").getAsJsonObject();

                switch (messageType) {
                    // Shows the windows once, using the same rules as the size path: no overlay
                    // for floating_bar, and bottom gravity for floating templates.
                    case EVENT_CAMPAIGN_TYPE:
                        OSUtils.runOnMainUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isShowing) {
                                    isShowing = true;
                                    String[] values = {"floating_bar"};
                                    String templateType = template.get("template").getAsString();
                                    boolean contains = Arrays.asList(values).contains(templateType);
                                    
                                    if (!contains) {
                                        showOverlayPopupSafely(Gravity.CENTER, 0, 0);
                                    }
    
                                    if (isFloating) {
                                        showPopupWindowSafely(Gravity.BOTTOM, 0, 0);
                                    } else {
                                        showPopupWindowSafely(Gravity.CENTER, 0, 0);
                                    }
                                }
                            }
                        });

                        break;
                    case EVENT_CHANGE_SIZE:
                        // A size message requires a data object; without it a JSONException ends
                        // handling before the throttle is set.
                        JSONObject data = jsonObject.getJSONObject("data");
                        FenvalorSdk.logger.debug("data %s", data);
                        // Handles at most one size message per two seconds. Messages at 0 s, 1.5 s
                        // and 2.5 s mean the first and third are handled, and the second is logged
                        // and dropped.
                        if(isWaiting) {
                            FenvalorSdk.logger.debug("Ignore this event");
                            break;
                        }
                        // Set waiting state
                        isWaiting = true;
                        // Reset isWaiting after 2 seconds
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isWaiting = false;
                            }
                        }, 2000);
                        // Only these three types get explicit sizing and positioning. Any other
                        // type is just shown centered at its inflated size.
                        String[] values = {
                                "pop_up",
                                "floating_bar",
                                "slide_in"
                        };
                        boolean contains = Arrays.asList(values).contains(templateType);
                        if (contains) {
                            // height is required and throws when missing. width is optional:
                            // optInt gives 0, and the screen width is used instead.
                            int height = data.getInt("height");
                            int width = data.optInt("width");
                            String floatingbarPosition = "bottom";
                            int bottom = 0;
                            int top = 0;
                            String positionSuffix = "px";
                            if (data.has("positionSettings")) {
                                JSONObject positionSetting = data.getJSONObject("positionSettings");
                                if (positionSetting.has("positionSuffix")) {
                                    Object positionSuffixSetting = positionSetting.get("positionSuffix");
                                    if (positionSuffixSetting instanceof String) {
                                        positionSuffix = positionSetting.getString("positionSuffix");
                                    }
                                }
                                if (positionSetting.has("bottom")) {
                                    Object bottomSetting = positionSetting.get("bottom");
                                    // Only integral JSON values count, because JSONObject parses
                                    // 12.5 as a Double; such a value leaves the offset at 0.
                                    if (bottomSetting instanceof Integer) {
                                        bottom = positionSetting.getInt("bottom");
                                    }
                                }
                                if (positionSetting.has("top")) {
                                    Object topSetting = positionSetting.get("top");
                                    if (topSetting instanceof Integer) {
                                        top = positionSetting.getInt("top");
                                    }
                                }
                            }
                            if (data.has("floatingBarPosition")) {
                                Object floatingPosition = data.get("floatingBarPosition");
                                if (floatingPosition instanceof String) {
                                    floatingbarPosition = (String) floatingPosition;
                                }
                            }
                            float heightTemplate = context.getResources().getDisplayMetrics().heightPixels;
                            float widthTemplate =  context.getResources().getDisplayMetrics().widthPixels;
                            // Converts the height from density-independent units, so 200 at
                            // density 3 gives 600 px, capped at the screen height.
                            float dp = height * density;
                            float widthDp = width > 0 ? width * density : widthTemplate;
                            if (heightTemplate < dp) {
                                dp = heightTemplate;
                            }
                            float finalDp = dp;
                            String position = floatingbarPosition;
                            // Rounded pixel offsets, so 16 at density 2.75 gives 44. With "%",
                            // bottom 5 on a 2000 px screen gives 100.
                            int finalBottom = Math.round(bottom * density);
                            int finalTop = Math.round(top * density);
                            if(positionSuffix.equals("%")) {
                                finalBottom = (int) (heightTemplate * bottom / 100.0f);
                                finalTop = (int) (heightTemplate * top / 100.0f);
                            }
                            int bottomRender = finalBottom;
                            int topHeightRender = finalTop;

                            int navigationBarHeight = 0;
                            Resources resources = context.getResources();
                            // Looks up the system navigation bar height; it stays 0 when the
                            // resource is missing.
                            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                            if (resourceId > 0) {
                                navigationBarHeight = resources.getDimensionPixelSize(resourceId);
                            }
                            FenvalorSdk.logger.debug("positionSuffix %s", positionSuffix);
                            FenvalorSdk.logger.debug("bottomRender %s", bottomRender);
                            FenvalorSdk.logger.debug("topHeightRender %s", topHeightRender);
                            FenvalorSdk.logger.debug("finalDp %s", finalDp);
                            FenvalorSdk.logger.debug("navigationBarHeight %s", navigationBarHeight);
                            FenvalorSdk.logger.debug("widthDp %s", widthDp);
                            FenvalorSdk.logger.debug("widthTemplate %s, %s", widthDp, widthTemplate);

                            int finalNavigationBarHeight = navigationBarHeight;
                            OSUtils.runOnMainUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The first size message also shows the windows, so a page
                                    // that never sends the type message still becomes visible.
                                    if(!isShowing) {
                                        isShowing = true;
                                        String[] values = {"floating_bar"};
                                        String templateType = template.get("template").getAsString();
                                        boolean contains = Arrays.asList(values).contains(templateType);
                                        if (!contains) {
                                            showOverlayPopupSafely(Gravity.CENTER, 0, 0);
                                        }
                                        if (isFloating) {
                                            showPopupWindowSafely(Gravity.BOTTOM, 0, 0);
                                        } else {
                                            showPopupWindowSafely(Gravity.CENTER, 0, 0);
                                        }
                                    }
                                    ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                                    if (layoutParams == null) {
                                        layoutParams = new ViewGroup.LayoutParams((int) widthDp, (int) finalDp);
                                    } else {
                                        layoutParams.height = (int) finalDp;
                                    }
                                    // widthDp is either the requested width in pixels or the full
                                    // screen width, and x centers it; 600 on a 1080 px screen
                                    // gives 240.
                                    if (widthDp > 0) { // the page's width, or the screen's when unspecified
                                        layoutParams.width = (int) widthDp;

                                        int xPosition = (int) (widthTemplate - widthDp)/2;
                                        if (templateType.equals("floating_bar")) {
                                            if(!position.equals("bottom")) {
                                                // The bar is shown with Gravity.BOTTOM, so y is
                                                // measured up from the bottom edge. A top bar
                                                // therefore uses height - barHeight - top; 2000, 600
                                                // and 44 give 1356.
                                                if(!updatePopupWindowSafely(xPosition, (int) (heightTemplate - finalDp - topHeightRender))) {
                                                    return;
                                                }
                                            } else {
                                                // A bottom bar sits above the navigation bar by the
                                                // bottom offset, for example 44 + 126 = 170 px from
                                                // the bottom edge.
                                                if(!updatePopupWindowSafely(xPosition, bottomRender + finalNavigationBarHeight)) {
                                                    return;
                                                }
                                            }
                                        } else {
                                            // pop_up and slide_in keep y at 0 and are only
                                            // centered horizontally. The vertical position comes
                                            // from the gravity each was shown with.
                                            if(!updatePopupWindowSafely(xPosition, 0)) {
                                                return;
                                            }
                                        }
                                        webView.setLayoutParams(layoutParams);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            // After resizing, calls the page's resizeView function
                                            // so the content can adapt to the new size.
                                            webView.evaluateJavascript("resizeView();", null);
                                        }
                                    }
                                }
                            });

                            break;
                        } else {
                            // Other types, such as full_screen and gamified, are shown centered
                            // with the overlay and never resized by these messages.
                            OSUtils.runOnMainUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!isShowing) {
                                        isShowing = true;
                                        showOverlayPopupSafely(Gravity.CENTER, 0, 0);
                                        showPopupWindowSafely(Gravity.CENTER, 0, 0);
                                    }
                                }
                            });
                            break;
                        }
                    // A submit only passes KEY_SUBMIT to Frequency when at least one capping
                    // object exists.
                    case EVENT_CAMPAIGN_ACTION_SUBMIT:
                        if (frequencyCapping != null || destinationFrequencyCapping != null || zoneFrequencyCapping != null) {
                            freq.processIncreaseFreq(storyId, destinationId, zoneId, Frequency.KEY_SUBMIT, frequencyCapping, destinationFrequencyCapping, zoneFrequencyCapping);
                        }
                        break;
                    case EVENT_CAMPAIGN_CHANGE_ROUTE:
                        // A route message needs data with string route and trackingUrl fields; if
                        // either is missing, a JSONException skips the click count as well.
                        JSONObject dataRoute = jsonObject.getJSONObject("data");
                        String route = dataRoute.getString("route");
                        String trackingUrl = dataRoute.getString("trackingUrl");
                        if (frequencyCapping != null || destinationFrequencyCapping != null || zoneFrequencyCapping != null) {
                            freq.processIncreaseFreq(storyId, destinationId, zoneId, Frequency.KEY_CLICK, frequencyCapping, destinationFrequencyCapping, zoneFrequencyCapping);
                        }
                        if (!TextUtils.isEmpty(trackingUrl)) {
                            // Replaces resp_type=pixel with resp_type=json in the tracking URL
                            // before handing it to the SDK.
                            FenvalorSdk.handleTrackingUrl(context, trackingUrl.replace("resp_type=pixel", "resp_type=json"));
                        }
                        if (!TextUtils.isEmpty(route)) {
                            // The deeplink handler always gets the route. A registered route
                            // callback then takes precedence over opening the URL externally.
                            FenvalorSdk.getInstance().handleDeeplinkURL(route);
                            if (FenvalorSdk.osHandleChangeRouteTemplate != null) {
                                FenvalorSdk.osHandleChangeRouteTemplate.callbackRoute(route);
                            } else {
                                openUrlExternally(Uri.parse(route));
                            }
                        }
                        break;
                    case EVENT_CAMPAIGN_CLOSE:
                        // Close runs dismissPopup on the main thread, removing both windows and
                        // clearing the showing flag.
                        OSUtils.runOnMainUIThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissPopup();
                                if (webView != null) {
                                    webView.destroy();
                                }
                                MediaTemplate.getInstance().isShowingTemplate = false;
                            }
                        });
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bridge for the code-mode HTML. It is registered under the same JavaScript object name as the
     * standard bridge, but with a different set of message types.
     */
    class OSJavaScriptCodeModeInterface {
        private JsonObject template;
        final static String JS_OBJ_NAME = "FenvalorAndroid";
        final static String EVENT_TYPE_KEY = "type";
        final static String EVENT_DATA_KEY = "data";
        final static String EVENT_CODE_MODE_ACTION_REDIRECT = "mt.Action.redirect";
        final static String EVENT_CODE_MODE_ACTION_CLOSE = "mt.Action.close";
        final static String EVENT_CODE_MODE_ACTION_TRACK = "mt.Action.track";
        final static String EVENT_CODE_MODE_ACTION_SUBMIT = "mt.Action.submit";


        public OSJavaScriptCodeModeInterface(JsonObject template) {
            this.template = template;
        }

        private final Handler handler = new Handler(Looper.getMainLooper()); // Main thread handler
        private Runnable myRunnable;


        @JavascriptInterface
        public void postMessage(String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                String messageType = jsonObject.getString(EVENT_TYPE_KEY);
                JSONObject data = jsonObject.getJSONObject(EVENT_DATA_KEY);

                Frequency freq = new Frequency();
                int storyId = this.template.get("storyId").getAsInt();
                int destinationId = this.template.get("destinationId").getAsInt();
                int zoneId = this.template.get("zoneId").getAsInt();
                JsonObject frequencyCapping = null;
                JsonObject destinationFrequencyCapping = null;
                JsonObject zoneFrequencyCapping = null;
                if (this.template.get("frequencyCapping") != null && !this.template.get("frequencyCapping").isJsonNull())
                    frequencyCapping = this.template.get("frequencyCapping").getAsJsonObject();
                if (this.template.get("destinationFrequencyCapping") != null && !this.template.get("destinationFrequencyCapping").isJsonNull())
                    destinationFrequencyCapping = this.template.get("destinationFrequencyCapping").getAsJsonObject();
                if (this.template.get("zoneFrequencyCapping") != null && !this.template.get("zoneFrequencyCapping").isJsonNull())
                    zoneFrequencyCapping = this.template.get("zoneFrequencyCapping").getAsJsonObject();

                switch (messageType) {
                    case EVENT_CODE_MODE_ACTION_TRACK:
                        // A track message requires en and an eventData object with extra, items
                        // and dims; an empty en skips tracking altogether.
                        String eventName = data.getString("en");
                        JSONObject eventData = data.getJSONObject("eventData");
                        if(!TextUtils.isEmpty(eventName)) {
                            JSONObject extra = eventData.getJSONObject("extra");
                            // The property id comes from extra.cdp_property_id, falling back to
                            // the SDK's props id when it is empty.
                            String propId = extra.optString("cdp_property_id");
                            if(TextUtils.isEmpty(propId)) {
                                propId = FenvalorSdk.getInstance().getPropsId();
                            }
                            Bundle eventProperties = new Bundle();
                            Iterator<String> keyExtras = extra.keys();
                            while (keyExtras.hasNext()) {
                                String key = keyExtras.next();
                                Object value = extra.get(key);

                                // Values are mapped by their parsed JSON type into the Bundle. For
                                // example, {"qty":2,"price":9.5,"tag":["a"]} gives an int, a
                                // double and the string ["a"]. Nested objects and JSON null are
                                // also stored as strings.
                                if (value instanceof Integer) {
                                    eventProperties.putInt(key, (Integer) value);
                                } else if (value instanceof Long) {
                                    eventProperties.putLong(key, (Long) value);
                                } else if (value instanceof Double) {
                                    eventProperties.putDouble(key, (Double) value);
                                } else if (value instanceof Boolean) {
                                    eventProperties.putBoolean(key, (Boolean) value);
                                } else {
                                    eventProperties.putString(key, value.toString());
                                }
                            }
                            // Each element of items must be an object and becomes one Bundle,
                            // mapped with the same type rules.
                            JSONArray itemsArray = eventData.getJSONArray("items");
                            ArrayList<Bundle> items = new ArrayList<>();
                            for (int i = 0; i < itemsArray.length(); i++) {
                                JSONObject obj = itemsArray.getJSONObject(i);
                                Bundle bundle = new Bundle();

                                Iterator<String> keys = obj.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    Object value = obj.get(key);

                                    if (value instanceof Integer) {
                                        bundle.putInt(key, (Integer) value);
                                    } else if (value instanceof Long) {
                                        bundle.putLong(key, (Long) value);
                                    } else if (value instanceof Double) {
                                        bundle.putDouble(key, (Double) value);
                                    } else if (value instanceof Boolean) {
                                        bundle.putBoolean(key, (Boolean) value);
                                    } else {
                                        bundle.putString(key, value.toString());
                                    }
                                }
                                items.add(bundle);
                            }

                            // dims must map each key to an object; a non-object value throws and
                            // aborts the whole track call before anything is sent.
                            JSONObject dims = eventData.getJSONObject("dims");
                            Bundle objectProps = new Bundle();
                            Iterator<String> parentKeys = dims.keys();
                            while (parentKeys.hasNext()) {
                                String parentKey = parentKeys.next();
                                JSONObject childObj = dims.getJSONObject(parentKey);

                                Bundle childBundle = new Bundle();

                                Iterator<String> childKeys = childObj.keys();
                                while (childKeys.hasNext()) {
                                    String childKey = childKeys.next();
                                    Object value = childObj.get(childKey);

                                    if (value instanceof Integer) {
                                        childBundle.putInt(childKey, (Integer) value);
                                    } else if (value instanceof Long) {
                                        childBundle.putLong(childKey, (Long) value);
                                    } else if (value instanceof Double) {
                                        childBundle.putDouble(childKey, (Double) value);
                                    } else if (value instanceof Boolean) {
                                        childBundle.putBoolean(childKey, (Boolean) value);
                                    } else {
                                        childBundle.putString(childKey, value.toString());
                                    }
                                }
                                objectProps.putBundle(parentKey, childBundle);
                            }

                            // Builds the track event from the property id, the extra properties,
                            // the item bundles and the nested dims bundles, then hands it to the
                            // SDK's track call.
                            FenvalorTrackEvent event = new FenvalorTrackEvent(eventName);
                            event.setPropsId(propId);
                            event.setEventProperties(eventProperties);
                            event.setItems(items);
                            event.setObjectProperties(objectProps);

                            FenvalorSdk.getInstance().track(event);
                        }
                        break;
                    // A code-mode submit is counted exactly like the standard bridge's submit.
                    case EVENT_CODE_MODE_ACTION_SUBMIT:
                        if (frequencyCapping != null || destinationFrequencyCapping != null || zoneFrequencyCapping != null) {
                            freq.processIncreaseFreq(storyId, destinationId, zoneId, Frequency.KEY_SUBMIT, frequencyCapping, destinationFrequencyCapping, zoneFrequencyCapping);
                        }
                        break;
                    case EVENT_CODE_MODE_ACTION_CLOSE:
                        // Close goes through dismissPopup on the main thread, like the standard
                        // bridge's close message.
                        OSUtils.runOnMainUIThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissPopup();
                                webView.destroy();
                                MediaTemplate.getInstance().isShowingTemplate = false;
                            }
                        });
                        break;
                    case EVENT_CODE_MODE_ACTION_REDIRECT:
                        // Reads cdp365-click-data as the tracking URL and href as the route; both
                        // keys are required.
                        String trackingUrl = data.getString("cdp365-click-data");
                        String route = data.getString("href");
                        FenvalorSdk.logger.debug("trackingUrl %s", trackingUrl);
                        // Then follows the same order as the standard route message: click count,
                        // tracking URL, deeplink, then the route callback or an external app.
                        if (frequencyCapping != null || destinationFrequencyCapping != null || zoneFrequencyCapping != null) {
                            freq.processIncreaseFreq(storyId, destinationId, zoneId, Frequency.KEY_CLICK, frequencyCapping, destinationFrequencyCapping, zoneFrequencyCapping);
                        }
                        if (!TextUtils.isEmpty(trackingUrl)) {
                            FenvalorSdk.handleTrackingUrl(context, trackingUrl.replace("resp_type=pixel", "resp_type=json"));
                        }
                        if (!TextUtils.isEmpty(route)) {
                            FenvalorSdk.getInstance().handleDeeplinkURL(route);
                            if (FenvalorSdk.osHandleChangeRouteTemplate != null) {
                                FenvalorSdk.osHandleChangeRouteTemplate.callbackRoute(route);
                            } else {
                                openUrlExternally(Uri.parse(route));
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

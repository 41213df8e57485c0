/*
 * Static helpers that fill notification layouts and builders from a push payload Bundle.
 * renderCommonView is the main path: it writes app name, time, icons, HTML text and an optional
 * big image into a RemoteViews, then parses the actionButtons JSON to show up to two buttons with
 * click intents. Images pass through ImageDownloader and ImageManager. Icon and colour choices
 * fall back from payload values to values saved in SharedPrefsHelper, then to bundled resources.
 */
package com.fenvalor.PushTemplate;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fenvalor.FenvalorPushReceiver;
import com.fenvalor.FenvalorSdk;
import com.fenvalor.FenvalorSdkPushService;
import com.fenvalor.FenvalorSdkPushService.PushButton;
import com.fenvalor.ImageDownloader;
import com.fenvalor.ImageManager;
import com.fenvalor.R;
import com.fenvalor.SharedPrefsHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Formats only the clock time of now, following the context's locale and 12/24-hour setting.
     */
    public static String getTimeStamp(Context context) {
        return DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the manifest label is a literal string kept in nonLocalizedLabel;
        // otherwise it is a string resource resolved for the current locale.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static int getColour(String clr, String default_clr) {
        // Any parse failure, including a null or malformed clr, falls back to default_clr; for
        // example getColour("#12", "#FFFFFF") gives opaque white. default_clr is parsed outside
        // the try, so it must be a valid colour string.
        try {
            return Color.parseColor(clr);
        } catch (Exception e) {
            return Color.parseColor(default_clr);
        }
    }

    static ArrayList<String> getImageListFromExtras(Bundle extras) {
        // Keying a TreeMap by the numeric suffix sorts by number, so carousel_img2 comes before
        // carousel_img10; gaps close up, so keys 1 and 3 give a two-item list.
        TreeMap<Integer, String> imageList = new TreeMap<>();
        for (String key : extras.keySet()) {
            if (key.matches("carousel_img\\d+")) {
                // Suffixes naming the same number, such as 01 and 1, share one slot and the key
                // iterated last wins; a suffix beyond int range makes parseInt throw
                // NumberFormatException.
                imageList.put(Integer.parseInt(key.substring("carousel_img".length())), extras.getString(key));
            }
        }
        return new ArrayList<>(imageList.values());
    }

    static ArrayList<String> getDeepLinkListFromExtras(Bundle extras) {
        // Built like the image list; its positions match the image list's only when both sets of
        // extras use the same numbers.
        TreeMap<Integer, String> dlList = new TreeMap<>();
        for (String key:extras.keySet()) {
            if(key.matches("carousel_dl\\d+")){
                dlList.put(Integer.parseInt(key.substring("carousel_dl".length())), extras.getString(key));
            }
        }
        return new ArrayList<>(dlList.values());
    }


    public static void loadImageURLIntoRemoteView(int imageViewID, String imageUrl, RemoteViews remoteViews, Context context, Notification notification, int notificationId) {
        List<String> imageUrls = new ArrayList<>();
        imageUrls.add(imageUrl);
        // The URL goes to the downloader as a one-item list, then the bitmap is read back by the
        // same URL under the "fenvalor" name, so the view gets whatever that lookup returns.
        ImageDownloader.downloadAndSaveImages(context, imageUrls);
        ImageManager imageManager = new ImageManager(context);
        Bitmap imageBitmap = imageManager.getImageFromUrl("fenvalor", imageUrl);
        remoteViews.setImageViewBitmap(imageViewID, imageBitmap);
    }

    public static void loadImageRidIntoRemoteView(int imageViewID, int resourceID, RemoteViews remoteViews) {
        remoteViews.setImageViewResource(imageViewID, resourceID);
    }

    public static void loadImageBitmapIntoRemoteView(int imageViewID, Bitmap image, RemoteViews remoteViews) {
        remoteViews.setImageViewBitmap(imageViewID, image);
    }

    /**
     * Fills the parts shared by templates and returns the RemoteViews it was given. type must be
     * non-null since equals is called on it, and only "big" runs the big image step. The
     * notification Bundle is changed in place by the button step.
     */
    public static RemoteViews renderCommonView(Context context, RemoteViews view, Bundle notification, String type, Notification noti, int notiId, boolean disableLargeIcon) {
        // extract data from notification;
        String iconColor = notification.getString("iconColor");
        String pushId = notification.getString("pushId");
        String title = notification.getString("title");
        String subtitle = notification.getString("summary");
        String body = notification.getString("body");
        String smallIcon = notification.getString("smallIcon");
        String imageUrl = notification.getString("image");
        String url = notification.getString("url");
        String tempType = notification.getString("templateType");
        // set static data;
        view.setTextViewText(R.id.app_name, getApplicationName(context));
        view.setTextViewText(R.id.timestamp, getTimeStamp(context));
        //load icon image
        if (!disableLargeIcon) {
            loadImageURLIntoRemoteView(R.id.large_icon, notification.getString("largeIcon"), view, context, noti, notiId);
        }
        ApplicationInfo ai = context.getApplicationInfo();
        // The small icon is always the app's launcher icon from ApplicationInfo, whatever the
        // payload's smallIcon holds.
        view.setImageViewResource(R.id.small_icon, ai.icon);
        // load text
        if (subtitle != null && !subtitle.isEmpty()) {
            // The Html.fromHtml form with a mode flag exists from API 24 (N); older devices use
            // the single-argument form. Title and body repeat this split.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.setTextViewText(R.id.subtitle, Html.fromHtml(subtitle, Html.FROM_HTML_MODE_LEGACY));
            } else {
                view.setTextViewText(R.id.subtitle, Html.fromHtml(subtitle));
            }
        } else {
            // A missing or empty subtitle hides both the text and its separator view.
            view.setViewVisibility(R.id.subtitle, View.GONE);
            view.setViewVisibility(R.id.sep_subtitle, View.GONE);
        }

        // Title and body are written only when non-empty; otherwise the views keep the text the
        // layout gives them.
        if (title != null && !title.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.setTextViewText(R.id.title, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
            } else {
                view.setTextViewText(R.id.title, Html.fromHtml(title));
            }
        }
        if (body != null && !body.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.setTextViewText(R.id.msg, Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
            } else {
                view.setTextViewText(R.id.msg, Html.fromHtml(body));
            }
        }

        if (type.equals("big")) {
            // With type "big" but no image URL the view is set GONE, so it takes no space.
            if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
                loadImageURLIntoRemoteView(R.id.big_image, imageUrl, view, context, noti, notiId);
            } else {
                view.setViewVisibility(R.id.big_image, View.GONE);
            }
        }
        // check and render actionButton
        String buttons = notification.getString("actionButtons");
        Gson gson = new Gson();
        // actionButtons is a JSON object whose button1 and button2 entries are JSON strings for
        // PushButton, each with a label and an optional url. Malformed outer JSON sends control to
        // the outer catch, skipping both buttons.
        if (!TextUtils.isEmpty(buttons)) {
            try {
                JSONObject actionButtons = com.fenvalor.Utils.toJsonObject(buttons);
                // Each button has its own try, so a missing button1 key, which makes getString
                // throw JSONException, does not stop button2.
                try {
                    String button1String = actionButtons.getString("button1");
                    if (!TextUtils.isEmpty(button1String)) {
                        Type listType = new TypeToken<PushButton>() {
                        }.getType();
                        PushButton button1 = gson.fromJson(button1String, listType);
                        Log.d("button1.label", String.valueOf(button1.label));
                        // A button is shown only when its label is non-empty.
                        if (!TextUtils.isEmpty(button1.label)) {
                            view.setViewVisibility(R.id.actionButton1, View.VISIBLE);
                            view.setTextViewText(R.id.actionButton1, button1.label);
                            String finalUrl = notification.getString("url");
                            if (!TextUtils.isEmpty(button1.url)) {
                                finalUrl = button1.url;
                            }
                            // The target is written into the caller's Bundle before the
                            // PendingIntent is built from it, so the intent is built from a Bundle
                            // holding this button's value; afterwards the Bundle keeps the last
                            // value written.
                            notification.putString(FenvalorPushReceiver.KEY_BUTTON_ACTION_CLICK, finalUrl);
                            // With no target at all, the button stays visible but gets no click
                            // handler.
                            if (!TextUtils.isEmpty(finalUrl)) {
                                PendingIntent buttonIntent = FenvalorSdkPushService.createContentIntent(context, notification);
                                view.setOnClickPendingIntent(R.id.actionButton1, buttonIntent);
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }

                try {
                    String button2String = actionButtons.getString("button2");
                    if (!TextUtils.isEmpty(button2String)) {
                        Type listType = new TypeToken<PushButton>() {
                        }.getType();
                        PushButton button2 = gson.fromJson(button2String, listType);
                        if (!TextUtils.isEmpty(button2.label)) {
                            view.setViewVisibility(R.id.actionButton2, View.VISIBLE);
                            view.setTextViewText(R.id.actionButton2, button2.label);
                            String finalUrl = notification.getString("url");
                            if (!TextUtils.isEmpty(button2.url)) {
                                finalUrl = button2.url;
                            }
                            notification.putString(FenvalorPushReceiver.KEY_BUTTON_ACTION_CLICK, finalUrl);
                            if (!TextUtils.isEmpty(finalUrl)) {
                                PendingIntent buttonIntent = FenvalorSdkPushService.createContentIntent(context, notification);
                                view.setOnClickPendingIntent(R.id.actionButton2, buttonIntent);
                            }
                        }
                    }
                } catch (JSONException ignored) {

                }
            } catch (JSONException ignored) {
            }
        }
        return view;
    }


    /**
     * Pins the intent to this app's package only when an activity that resolves it belongs to this
     * app; otherwise the intent is left unchanged.
     */
    public static void setPackageNameFromResolveInfoList(Context context, Intent launchIntent) {
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(launchIntent, 0);
        String appPackageName = context.getPackageName();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (appPackageName.equals(resolveInfo.activityInfo.packageName)) {
                launchIntent.setPackage(appPackageName);
                break;
            }
        }
    }

    /**
     * Picks the small icon in order: the payload's smallIcon name, then the default icon name
     * saved in SharedPrefsHelper, then the bundled bell drawable. A result above zero from
     * getResourceIcon counts as found.
     */
    public static void setSmallIcon(Context context, Bundle bundle, NotificationCompat.Builder notificationBuilder) {
        SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(context);
        String iconName = bundle.getString("smallIcon");
        if (!TextUtils.isEmpty(iconName)) {
            int resourceIcon = FenvalorSdkPushService.getResourceIcon(context, iconName);
            if (resourceIcon > 0) {
                notificationBuilder.setSmallIcon(resourceIcon);
            } else {
                String defaultIcon = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_DEFAULT_ICON);
                int resourceSmallIcon = FenvalorSdkPushService.getResourceIcon(context, defaultIcon);
                if (resourceSmallIcon > 0) {
                    notificationBuilder.setSmallIcon(resourceSmallIcon);
                } else {
                    notificationBuilder.setSmallIcon(R.drawable.ic_bell_white_24dp);
                }
            }
        } else {
            String defaultIcon = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_DEFAULT_ICON);
            int resourceIcon = FenvalorSdkPushService.getResourceIcon(context, defaultIcon);
            if (resourceIcon > 0) {
                notificationBuilder.setSmallIcon(resourceIcon);
            } else {
                notificationBuilder.setSmallIcon(R.drawable.ic_bell_white_24dp);
            }
        }
    }


    /**
     * Uses the saved default colour when one exists, with an unparseable value becoming white
     * through getColour; with none saved, the purple_500 colour resource is used.
     */
    @SuppressLint("ResourceAsColor")
    public static void setSmallIconColor(Context context, NotificationCompat.Builder notificationBuilder) {
        SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(context);
        String colorDefault = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_DEFAULT_ICON_COLOR);
        if (!TextUtils.isEmpty(colorDefault)) {
            int color = Utils.getColour(colorDefault, "#FFFFFF");
            notificationBuilder.setColor(color);
        } else {
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.purple_500));
        }
    }
}

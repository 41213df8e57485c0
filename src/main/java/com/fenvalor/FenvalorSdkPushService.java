/*
 * Receives Firebase push messages and turns their string payload into Android notifications,
 * choosing a layout from the bundle's "template" key, then handles taps on those notifications.
 * getBundle turns the message map into a Bundle with a random notification id, and
 * showSimpleNotification dispatches it to one render method. Each renderer attaches a content
 * PendingIntent from createContentIntent and a delete broadcast to FenvalorCancelReceiver, then
 * posts under that id. A tap comes back through openNotification, which picks a target URL by
 * priority, may record a rating event, opens the URL or launches the app, and cancels the
 * notification by the same id. All renderers share the static Gson, the single channel id and the
 * optional callbackClass.
 */
package com.fenvalor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.fenvalor.PushTemplate.Constants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase messaging service whose instance methods only forward incoming messages and log new
 * tokens; the rendering and tap handling are static so receivers and the proxy activity can call
 * them with any Context.
 */
public class FenvalorSdkPushService extends FirebaseMessagingService {
    /**
     * Shared parser for the PushButton JSON in the basic and rating renderers; the carousel
     * renderer makes its own instance instead.
     */
    static Gson gson = new Gson();
    /**
     * One channel id serves every notification. Both getNotificationManager and
     * createNotificationChannel register a channel under it, and Android fixes sound, vibration
     * and lockscreen settings when a channel id is first created, so whichever path runs first on
     * a device decides them.
     */
    private static final String channelId = "fenvalor_push";
    private static final Logger logger = Logger.with(FenvalorSdk.LogLevel.DEBUG);
    /**
     * Bodies at least this long get BigTextStyle in renderBasicNotification; a 48-character body
     * stays a plain line, while a 49-character one can expand.
     */
    private static final int EXPANDED_TEXT_LENGTH = 49;
    private static final String OPEN_ACTION = "Open";
    private static final String OPEN_URL = "url";

    /**
     * When set, getActionIntent opens this activity instead of the package's launcher activity.
     */
    private static Class<? extends Activity> callbackClass;
    /**
     * Copies every map entry into the Bundle as a string extra; a null map yields a Bundle that
     * holds only the generated notification id.
     */
    public static Bundle getBundle(Map<String,String> messageMap) {
        Bundle bundle = new Bundle();
            if (messageMap != null) {
                for (Map.Entry<String, String> entry : messageMap.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
            }

        // Written after the copy, so a map entry under the same key is replaced by this int.
        // Renderers read it back as the posting id and treat 0 as absent, and openNotification
        // cancels by it.
        bundle.putInt(Constants.NOTIFICATION_ID, new Random().nextInt());
        return bundle;
    }
    @DrawableRes
    static Integer defaultNotificationIcon = R.drawable.ic_bell_white_24dp;

    @ColorInt
    static Integer defaultNotificationIconColor = 0x333333;
    private static final String URL = "URL";
    /**
     * Wraps the render in a SafeRunner task whose run may throw, so the checked JSONException from
     * showSimpleNotification does not have to be declared by this method.
     */
    void handleNotification(final Context context, final Bundle message) {
        SafeRunner.run(new SafeRunner.SafeRunnable() {
            @Override
            public void run() throws Throwable {
                showSimpleNotification(context, message);
            }
        });
    }

    /**
     * Resources.getIdentifier returns 0 for an unknown name, so the same value serves as the "not
     * found" result of both lookups below.
     */
    private static final int RESOURCE_NOT_FOUND = 0;

    /**
     * Hands the whole message to FenvalorSdk with the application context rather than the service,
     * so work done there does not hold on to the service instance.
     */
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        FenvalorSdk.handleRemoteMessage(getApplicationContext(), remoteMessage);
    }
    @Override
    public void onNewToken(@NonNull final String token) {

        // The token is only logged here; nothing in this method stores or sends it.
        SafeRunner.run(new SafeRunner.SafeRunnable() {
            @Override
            public void run() throws Throwable {
                Log.d("token", token );
            }
        });
    }

    /**
     * Resolves an icon name to a drawable id. It first looks in the app's own drawables using the
     * trimmed name. If that fails, it looks for a public static field of that name on
     * android.R.drawable via reflection, so a name such as "ic_dialog_info" reaches the platform
     * icon. It returns 0 for null, for invalid or unknown names, and when reflection throws.
     */
    public static int getResourceIcon(Context context, String iconName) {
        if (iconName == null)
            return RESOURCE_NOT_FOUND;

        String trimmedIconName = iconName.trim();

        // Names that OSUtils rejects return 0 before any resource or reflection lookup is
        // attempted.
        if (!OSUtils.isValidResourceName(trimmedIconName))
            return RESOURCE_NOT_FOUND;

        String packageName = context.getPackageName();
        Resources contextResources = context.getResources();

        int notificationIcon = contextResources.getIdentifier(trimmedIconName, "drawable", packageName);
        if (notificationIcon != RESOURCE_NOT_FOUND) {
            return notificationIcon;
        }
        try {
            // Uses the original, untrimmed name; the field is static, so getInt is given a null
            // instance.
            return android.R.drawable.class.getField(iconName).getInt(null);
        } catch (Throwable e) {
        }

        return RESOURCE_NOT_FOUND;
    }

    /**
     * Same two-step lookup as getResourceIcon, but the first step searches the app's "raw"
     * resources. The reflective fallback still reads fields from android.R.drawable, and 0 is
     * returned when neither step yields an id.
     */
    private static int getResourceSound(Context context, String soundName) {
        if (soundName == null)
            return RESOURCE_NOT_FOUND;

        String trimmedSoundName = soundName.trim();

        if (!OSUtils.isValidResourceName(trimmedSoundName))
            return RESOURCE_NOT_FOUND;

        String packageName = context.getPackageName();
        Resources contextResources = context.getResources();

        int notificationSound = contextResources.getIdentifier(trimmedSoundName, "raw", packageName);
        if (notificationSound != RESOURCE_NOT_FOUND) {
            return notificationSound;
        }
        try {
            return android.R.drawable.class.getField(soundName).getInt(null);
        } catch (Throwable e) {
        }

        return RESOURCE_NOT_FOUND;
    }
    /**
     * Entry point for showing any Fenvalor push. It is reached from handleNotification and again
     * from handleProcessNotification when a rating star is clicked.
     */
    @SuppressLint({"NotificationTrampoline", "ResourceAsColor"})
    public static void showSimpleNotification(Context context, Bundle notification) throws JSONException {
        // Returns silently, without posting anything, whenever the check does not report the
        // permission as granted.
        if (ActivityCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(context);

        String iconColor = notification.getString("iconColor");
        String pushId = notification.getString("pushId");
        String campaignName = notification.getString("title");
        String body = notification.getString("body");
        String image = notification.getString("image");
        String url = notification.getString("url");
        String templateType = notification.getString("template");
        String action = notification.getString("action");
        String sound = notification.getString("sound");
        Uri soundUri = OSUtils.getSoundUri(context, sound);

        try {
            // Template layouts are used only on API 23 and above and only for the six known
            // "template" values. A missing template, an unknown value or an older device all fall
            // through to renderBasicNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (templateType != null) {
                    if (templateType.equals("simple_image_carousel")) {
                        renderCarouselNotification(context, notification);
                    } else if (templateType.equals("rating")) {
                        renderRatingNotification(context, notification);
                    } else if (templateType.equals("timer")) {
                        renderTimerNotification(context, notification);
                    }
                    else if (templateType.equals("zero_bezel")) {
                        renderZeroBezelNotification(context, notification);
                    }
                    else if (templateType.equals("stylized_basic")) {
                        renderStyleBasicNotification(context, notification);
                    }
                    else if (templateType.equals("small_image")) {
                        renderSmallImageNotification(context, notification);
                    }
                    else {
                        renderBasicNotification(context, notification);
                    }
                } else {
                    renderBasicNotification(context, notification);

                }
            } else {
                renderBasicNotification(context, notification);

            }
        } catch (Exception e) {
            renderBasicNotification(context, notification);
        }
    }
    /**
     * Builds a notification with no title or text on the builder itself. Both the expanded and
     * collapsed content come from the style_basic layout, filled by renderCommonView and then
     * given the requested background colour.
     */
    private static void renderStyleBasicNotification(Context context, Bundle notification) {
        SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(context);
        NotificationManager nMgr = getNotificationManager(context);

        String iconColor = notification.getString("iconColor");
        String pushId = notification.getString("pushId");
        String pushTitle = notification.getString("title");
        String campaignName = notification.getString("title");
        String bodyInput = notification.getString("body");
        String image = notification.getString("image");
        String url = notification.getString("url");
        String backgroundColor = notification.getString("backgroundColor");
        String templateType = notification.getString("templateType");
        String action = notification.getString("action");
        String sound = notification.getString("sound");

        // Get sound's uri
        Uri soundUri = OSUtils.getSoundUri(context, sound);

        // Dismissing the notification broadcasts to FenvalorCancelReceiver with the push id. The
        // intent's hashCode serves as the request code, and the intent is immutable.
        Intent deleteIntent = new Intent(context, FenvalorCancelReceiver.class);
        deleteIntent.putExtra(FenvalorPushReceiver.KEY_PUSH_ID, pushId);

        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, deleteIntent.hashCode(), deleteIntent, PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pend = createContentIntent(context, notification);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentIntent(pend)
                .setDeleteIntent(dismissIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        com.fenvalor.PushTemplate.Utils.setSmallIcon(context, notification, builder);
        com.fenvalor.PushTemplate.Utils.setSmallIconColor(context, builder);

        // Reuses the id stored by getBundle, so openNotification can later cancel this exact
        // notification; 0 means no id was stored, and a random one is drawn.
        int notificationId = notification.getInt(Constants.NOTIFICATION_ID, 0);
        if (notificationId == 0) {
            notificationId = new Random().nextInt();
        }

        // The Notification is built before the RemoteViews because renderCommonView receives the
        // built object and its id.
        Notification pushNotification = builder.build();
        RemoteViews bigRemoteView = new RemoteViews(context.getPackageName(), R.layout.style_basic);
        RemoteViews customContentView = com.fenvalor.PushTemplate.Utils.renderCommonView(context, bigRemoteView, notification, "big", pushNotification, notificationId, true);
        RemoteViews smallRemoteView = new RemoteViews(context.getPackageName(), R.layout.style_basic);
        RemoteViews smallContentView = com.fenvalor.PushTemplate.Utils.renderCommonView(context, smallRemoteView, notification, "small", pushNotification, notificationId, true);
        // Both views come from style_basic, so both carry content_view_big. "#FFFFFF" is passed as
        // the fallback colour for when backgroundColor is absent or unusable.
        customContentView.setInt(R.id.content_view_big, "setBackgroundColor", com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));
        smallContentView.setInt(R.id.content_view_big, "setBackgroundColor", com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));

        // Assigning the custom views directly to the built Notification replaces whatever layout
        // the builder would have produced.
        pushNotification.bigContentView = customContentView;
        pushNotification.contentView = smallContentView;

        nMgr.notify(notificationId, pushNotification);
    }
    /**
     * Small-image template. The expanded view puts the image on the left or the right according to
     * smallImageSettings, and the collapsed view uses the shared multi-line message layout.
     */
    private static void renderSmallImageNotification(Context context, Bundle notification) throws JSONException {
        SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(context);
        NotificationManager nMgr = getNotificationManager(context);

        String iconColor = notification.getString("iconColor");
        String pushId = notification.getString("pushId");
        String pushTitle = notification.getString("title");
        String campaignName = notification.getString("title");
        String bodyInput = notification.getString("body");
        String image = notification.getString("image");
        String url = notification.getString("url");
        String backgroundColor = notification.getString("backgroundColor");
        String templateType = notification.getString("templateType");
        String smallImageSetting = notification.getString("smallImageSettings");
        // The settings string is parsed as JSON. If the imageAlignment key is missing, getString
        // throws JSONException, which sends showSimpleNotification to the basic fallback.
        JSONObject jsonObject = Utils.toJsonObject(smallImageSetting);

        String imageAlignment = jsonObject.getString("imageAlignment");

        // Logs the full payload bundle under the tag "notification".
        Log.d("notification", notification.toString());
        String action = notification.getString("action");
        String sound = notification.getString("sound");

        // Get sound's uri
        Uri soundUri = OSUtils.getSoundUri(context, sound);

        Intent deleteIntent = new Intent(context, FenvalorCancelReceiver.class);
        deleteIntent.putExtra(FenvalorPushReceiver.KEY_PUSH_ID, pushId);

        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, deleteIntent.hashCode(), deleteIntent, PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pend = createContentIntent(context, notification);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentIntent(pend)
                .setDeleteIntent(dismissIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        com.fenvalor.PushTemplate.Utils.setSmallIcon(context, notification, builder);
        com.fenvalor.PushTemplate.Utils.setSmallIconColor(context, builder);

        int notificationId = notification.getInt(Constants.NOTIFICATION_ID, 0);
        if (notificationId == 0) {
            notificationId = new Random().nextInt();
        }

        Notification pushNotification = builder.build();

        RemoteViews bigRemoteView = new RemoteViews(context.getPackageName(), R.layout.layout_small_image_left);
        // TextUtils.equals handles null, so only the exact value "right" selects the right-aligned
        // layout; anything else, including null, keeps the left layout.
        if (TextUtils.equals(imageAlignment,"right"))
            bigRemoteView = new RemoteViews(context.getPackageName(), R.layout.layout_small_image_right);

        RemoteViews customContentView = com.fenvalor.PushTemplate.Utils.renderCommonView(context, bigRemoteView, notification, "big", pushNotification, notificationId, true);

        RemoteViews small = new RemoteViews(
                context.getPackageName(), R.layout.content_view_small_multi_line_msg);
        RemoteViews smallContentView = com.fenvalor.PushTemplate.Utils.renderCommonView(context, small, notification, "small", pushNotification, notificationId, true);

        customContentView.setInt(R.id.content_view_big, "setBackgroundColor", com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));
        // The collapsed layout is a different file, so its root id is content_view_small rather
        // than content_view_big.
        smallContentView.setInt(R.id.content_view_small, "setBackgroundColor", com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));



        pushNotification.bigContentView = customContentView;
        pushNotification.contentView = smallContentView;

        nMgr.notify(notificationId, pushNotification);

    }

    /**
     * Standard notification built with the builder's own title, text and styles rather than custom
     * RemoteViews. It is also the fallback for every template failure, so it relies on no
     * template-specific settings.
     */
    @SuppressLint({"NotificationTrampoline", "ResourceAsColor"})
    private static void renderBasicNotification(Context context, Bundle notification) {
        SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(context);

        String iconColor = notification.getString("iconColor");
        String pushId = notification.getString("pushId");
        String pushTitle = notification.getString("title");
        String pushBody = notification.getString("body");
        String image = notification.getString("image");
        String url = notification.getString("url");
        String templateType = notification.getString("templateType");
        String action = notification.getString("action");
        String sound = notification.getString("sound");

        // Get sound's uri
        Uri soundUri = OSUtils.getSoundUri(context, sound);


        int notificationId = notification.getInt(Constants.NOTIFICATION_ID, 0);
        if (notificationId == 0) {
            notificationId = new Random().nextInt();
        }


        Intent deleteIntent = new Intent(context, FenvalorCancelReceiver.class);
        deleteIntent.putExtra(FenvalorPushReceiver.KEY_PUSH_ID, pushId);

        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, deleteIntent.hashCode(), deleteIntent, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pend = createContentIntent(context, notification);
        // Registers the channel, including the requested lockscreen visibility, before the builder
        // posts to it; the other renderers register theirs through getNotificationManager.
        createNotificationChannel(context,notification);
        // PRIORITY_MAX governs heads-up behaviour before API 26; on newer devices the channel's
        // IMPORTANCE_HIGH takes that role.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(pushTitle)
                .setContentText(pushBody)

                .setAutoCancel(true)
                .setContentIntent(pend)
                .setDeleteIntent(dismissIntent)
                .setChannelId(channelId)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        com.fenvalor.PushTemplate.Utils.setSmallIcon(context, notification, mBuilder);
        // The purple_500 resource is the default accent. A parseable iconColor such as "#FF0000"
        // overrides it, and a bad string makes Color.parseColor throw IllegalArgumentException,
        // which is caught and printed while the default stays.
        mBuilder.setColor(ContextCompat.getColor(context, R.color.purple_500));
        if (iconColor != null) {
            try {
                Integer colorRes = Color.parseColor(iconColor);
                if (colorRes != null) {
                    mBuilder.setColor(colorRes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // actionButtons is a JSON object whose button1 and button2 values are themselves JSON
        // parsed by Gson into PushButton. Each button sits in its own try, so a missing key skips
        // only that button, and a malformed outer object skips both.
        String actionButtons = notification.getString("actionButtons");
        if (!TextUtils.isEmpty(actionButtons)) {
            try {
                JSONObject jsonObject = Utils.toJsonObject(actionButtons);
                try {
                    String button1 = jsonObject.getString("button1");
                    if(!TextUtils.isEmpty(button1)) {
                        Type listType = new TypeToken<PushButton>() {}.getType();
                        PushButton pushButton = gson.fromJson(button1, listType);
                        if (!TextUtils.isEmpty(pushButton.label)) {
                            Intent intent = new Intent(context, FenvalorPushReceiver.class);
                            // The button URL is written into the shared payload bundle just before
                            // it is attached to this button's intent, so each button carries its
                            // own target. button2 later overwrites the same key, and the change
                            // stays in the caller's bundle too.
                            notification.putString(FenvalorPushReceiver.KEY_BUTTON_ACTION_CLICK, pushButton.url);
                            intent.putExtras(notification);

                            // PushButton does not override hashCode, so each parsed object gives a
                            // different request code. Extras play no part in PendingIntent
                            // matching, so without distinct codes the two buttons could resolve to
                            // one PendingIntent.
                            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, pushButton.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
                            mBuilder.addAction(R.drawable.ic_launcher_background, pushButton.label, actionPendingIntent);
                        }
                    }
                } catch (JSONException e) {

                }
                try {
                    String button2 = jsonObject.getString("button2");
                    if(!TextUtils.isEmpty(button2)) {
                        Type listType = new TypeToken<PushButton>() {}.getType();
                        PushButton pushButton = gson.fromJson(button2, listType);
                        if (!TextUtils.isEmpty(pushButton.label)) {
                            Intent intent = new Intent(context, FenvalorPushReceiver.class);
                            notification.putString(FenvalorPushReceiver.KEY_BUTTON_ACTION_CLICK, pushButton.url);
                            intent.putExtras(notification);
                            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, pushButton.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
                            mBuilder.addAction(R.drawable.ic_launcher_background, pushButton.label, actionPendingIntent);
                        }
                    }
                } catch (JSONException e) {

                }
            } catch (JSONException e) {

            }
        }

        // Only one style survives: BigTextStyle can be replaced by BigPictureStyle when an image
        // is given, and either can be replaced by InboxStyle when groupMessage is set. The last
        // setStyle call wins.
        if (pushBody != null && pushBody.length() >= EXPANDED_TEXT_LENGTH) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(pushBody));
        }

        String largeIcon = notification.getString("largeIcon");
        if (!TextUtils.isEmpty(largeIcon)) {
            // A null bitmap from ImageDownloader leaves the large icon unset instead of clearing
            // it.
            Bitmap largeIconUrl = ImageDownloader.getBitmapFromURL(largeIcon);
            if (largeIconUrl != null) {
                mBuilder.setLargeIcon(largeIconUrl);
            }
        }
        // Any non-null image string switches the style to BigPictureStyle, using whatever bitmap
        // the downloader returns.
        if (image != null) {
            Bitmap bitmap = ImageDownloader.getBitmapFromURL(image);
            mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));

        }
        String groupKey = notification.getString("groupKey");
        if (!TextUtils.isEmpty(groupKey)) {
            // Marks this same notification as the summary of its group.
            mBuilder.setGroup(groupKey);
            mBuilder.setGroupSummary(true);
        }

        String groupMessage = notification.getString("groupMessage");
        if(!TextUtils.isEmpty(groupMessage)) {
            // Inbox style with no lines added: the group message shows as both the expanded title
            // and the summary.
            mBuilder.setStyle(new NotificationCompat.InboxStyle()
                    .setBigContentTitle(groupMessage)
                    .setSummaryText(groupMessage));
        }
        // Posts through NotificationManagerCompat, unlike the template renderers, which use the
        // platform manager from getNotificationManager.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.notify(notificationId, mBuilder.build());
    }


    /**
     * Image carousel template. The slide count chooses a layout with that many image slots. Each
     * slide's image is downloaded and then bound into a slot, and a slide with a URL becomes a tap
     * target whose URL openNotification prefers over all others.
     */
    @SuppressLint("RemoteViewLayout")
    private static void renderCarouselNotification(Context context, Bundle notification) throws JSONException {
        SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(context);

        String iconColor = notification.getString("iconColor");
        String pushId = notification.getString("pushId");
        String pushTitle = notification.getString("title");
        String body = notification.getString("body");
        String image = notification.getString("image");
        String url = notification.getString("url");
        String templateType = notification.getString("templateType");
        String imageCarouselSettings = notification.getString("imageCarouselSettings");
        String backgroundColor = notification.getString("backgroundColor");
        Gson gson = new Gson();

        // If imageCarouselSettings is absent, Gson returns null, getSlides throws
        // NullPointerException and showSimpleNotification falls back to basic. An empty slide list
        // instead returns normally, so nothing at all is posted.
        Slides slides = gson.fromJson(imageCarouselSettings, Slides.class);
        if (slides.getSlides().size() == 0)
            return;

        String action = notification.getString("action");
        String sound = notification.getString("sound");

        // Get sound's uri
        Uri soundUri = OSUtils.getSoundUri(context, sound);

        Intent deleteIntent = new Intent(context, FenvalorCancelReceiver.class);
        deleteIntent.putExtra(FenvalorPushReceiver.KEY_PUSH_ID, pushId);

        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, deleteIntent.hashCode(), deleteIntent, PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pend = createContentIntent(context, notification);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentIntent(pend)
                .setDeleteIntent(dismissIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        // DecoratedCustomViewStyle keeps the system header and frame around the custom views.
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        com.fenvalor.PushTemplate.Utils.setSmallIcon(context, notification, builder);
        com.fenvalor.PushTemplate.Utils.setSmallIconColor(context, builder);

        Notification pushNotification = builder.build();

        int notificationId = notification.getInt(Constants.NOTIFICATION_ID, 0);
        if (notificationId == 0) {
            notificationId = new Random().nextInt();
        }

        List<Integer> lstImageId = new ArrayList<>();

        int layoutId;
        int imageCount = slides.getSlides().size();
        logger.debug("slideCount %s", imageCount);
        // Counts of 1 to 4 map to layouts with exactly that many image views. Five or more use the
        // five-slot layout, so with 7 slides only the first 5 are shown.
        switch (imageCount) {
            case 1:
                lstImageId.add(R.id.big_image);
                layoutId = R.layout.image_only_big;
                break;

            case 2:
                lstImageId.add(R.id.image21);
                lstImageId.add(R.id.image22);
                layoutId = R.layout.auto_carousel_two;

                break;

            case 3:
                lstImageId.add(R.id.image31);
                lstImageId.add(R.id.image32);
                lstImageId.add(R.id.image33);

                layoutId = R.layout.auto_carousel_three;
                break;

            case 4:
                lstImageId.add(R.id.image41);
                lstImageId.add(R.id.image42);
                lstImageId.add(R.id.image43);
                lstImageId.add(R.id.image44);

                layoutId = R.layout.auto_carousel_four;
                break;

            case 5:
            default:
                lstImageId.add(R.id.image51);
                lstImageId.add(R.id.image52);

                lstImageId.add(R.id.image53);
                lstImageId.add(R.id.image54);

                lstImageId.add(R.id.image55);

                layoutId = R.layout.auto_carousel_five;
                break;
        }
        RemoteViews bigRemoteView = new RemoteViews(context.getPackageName(), layoutId);




        RemoteViews customContentView = com.fenvalor.PushTemplate.Utils.renderCommonView(context, bigRemoteView, notification, "big", pushNotification, notificationId, true);

        RemoteViews small = new RemoteViews(
                context.getPackageName(), R.layout.content_view_small_multi_line_msg);
        RemoteViews smallContentView = com.fenvalor.PushTemplate.Utils.renderCommonView(context, small, notification, "small", pushNotification, notificationId, false);

        List<String> lstLink = new ArrayList<>();
        for (Slides.SlideInfo slideInfo : slides.getSlides()) {

            String imageURL = slideInfo.getImageUrl();
            lstLink.add(imageURL);


        }
        // Every slide image is downloaded, including slides beyond the available slots. The
        // download has to finish before ImageManager maps each URL to a local Uri for the image
        // views.
        ImageDownloader.downloadAndSaveImages(context,lstLink);
        ImageManager im = new ImageManager(context);
        int position = 0;
        for (Slides.SlideInfo slideInfo : slides.getSlides()) {
            // Stops when the slots run out; for example, the sixth slide in a five-slot layout
            // ends the loop.
            if (position == lstImageId.size())
                break;
            String imageUrl = slideInfo.getImageUrl();
            String slideAction = slideInfo.getAction();
            String slideUrl = slideInfo.getUrl();
            Uri uri = im.getImageURIFromURL(context, "fenvalor", imageUrl);
            logger.debug("imageUri %s", uri);
            customContentView.setImageViewUri(lstImageId.get(position), uri);
            customContentView.setViewVisibility(lstImageId.get(position), View.VISIBLE);
            if (!TextUtils.isEmpty(slideUrl)) {
                // Each URL-bearing slide writes its URL into the shared bundle before its own
                // content intent is created. createContentIntent uses a random request code, so
                // every slide keeps a distinct PendingIntent with that slide's URL.
                notification.putString(Constants.KEY_CLICKED_IMAGE_CAROUSEL, slideUrl);
                PendingIntent imageIntent = createContentIntent(context, notification);
                customContentView.setOnClickPendingIntent(lstImageId.get(position), imageIntent);
            }
            position++;
        }
        customContentView.setInt(R.id.content_view_big, "setBackgroundColor", com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));
        // The collapsed carousel view uses the multi-line message layout, whose root id is
        // content_view_small.
        smallContentView.setInt(R.id.content_view_small, "setBackgroundColor", com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));

        pushNotification.bigContentView = customContentView;
        pushNotification.contentView = smallContentView;
        NotificationManager nMgr = getNotificationManager(context);
        nMgr.notify(notificationId, pushNotification);

    }
    /**
     * Rating template. A row of rating items is shown as icons, text emoji or downloaded images,
     * each with its own click intent. When this is a re-render after a click, the items up to the
     * chosen rating are marked as selected.
     */
    @SuppressLint("RemoteViewLayout")
    private static void renderRatingNotification(Context context, Bundle notification) {
        SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(context);
        NotificationManager nMgr = getNotificationManager(context);

        String iconColor = notification.getString("iconColor");
        String pushId = notification.getString("pushId");
        String title = notification.getString("title");
        String subTitle = notification.getString("sub_title");
        String body = notification.getString("body");
        String image = notification.getString("image");
        String url = notification.getString("url");
        String templateType = notification.getString("templateType");
        String backgroundColor = notification.getString("backgroundColor");
        String ratingSettings = notification.getString("ratingSettings");

        Log.d("notification", notification.toString());
        // RatingSetting parses the ratingSettings JSON and supplies the item ids, the click
        // identifiers and the icons or texts used below.
        RatingSetting ratingSetting = RatingSetting.fromJson(ratingSettings);

        String action = notification.getString("action");
        String sound = notification.getString("sound");

        // Get sound's uri
        Uri soundUri = OSUtils.getSoundUri(context, sound);

        Intent deleteIntent = new Intent(context, FenvalorCancelReceiver.class);
        deleteIntent.putExtra(FenvalorPushReceiver.KEY_PUSH_ID, pushId);

        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, deleteIntent.hashCode(), deleteIntent, PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pend = createContentIntent(context, notification);
        // Holds the receiver's simple class name only when the notification is being redrawn after
        // a star click; on a first show it is the empty default.
        String extrasFrom = notification.getString(Constants.EXTRAS_FROM,"");

        // setOnlyAlertOnce keeps a re-post under the same id, which happens after each star click,
        // from sounding or vibrating again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentIntent(pend)
                .setDeleteIntent(dismissIntent)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        com.fenvalor.PushTemplate.Utils.setSmallIcon(context, notification, builder);
        com.fenvalor.PushTemplate.Utils.setSmallIconColor(context, builder);
        Notification pushNotification = builder.build();



        int notificationId = notification.getInt(Constants.NOTIFICATION_ID, 0);
        if (notificationId == 0) {
            notificationId = new Random().nextInt();
        }
        // When no request codes have been stored, five random ones are generated and put into the
        // bundle. Intents built from the bundle afterwards, including the star-click intents, then
        // carry the same codes with them.
        int[] arrRequestCode = notification.getIntArray(Constants.KEY_REQUEST_CODES);
        if (arrRequestCode == null || arrRequestCode.length == 0) {
            int arr [] = new int[5];
            Random rr = new Random();
           for (int i = 0; i < 5; i++) {
               arr[i] = rr.nextInt();
           }
            notification.putIntArray(Constants.KEY_REQUEST_CODES, arr);
        }

        RemoteViews bigRemoteView = new RemoteViews(context.getPackageName(), R.layout.rating);


        RemoteViews customContentView = com.fenvalor.PushTemplate.Utils.renderCommonView(context, bigRemoteView, notification, "big", pushNotification, notificationId, false);
        RemoteViews smallRemoteView = new RemoteViews(context.getPackageName(), R.layout.rating);
        RemoteViews smallContentView = com.fenvalor.PushTemplate.Utils.renderCommonView(context, smallRemoteView, notification, "small", pushNotification, notificationId, false);

        // Only button1 is used here, as the confirmation text under the rating. Its click opens
        // the button's URL, or the notification's own "url" when the button has none; with
        // neither, the text shows but is not clickable.
        String actionButtons = notification.getString("actionButtons");
        if (!TextUtils.isEmpty(actionButtons)) {
            try {
                JSONObject jsonObject = Utils.toJsonObject(actionButtons);
                try {
                    String button1 = jsonObject.getString("button1");
                    if(!TextUtils.isEmpty(button1)) {
                        Type listType = new TypeToken<PushButton>() {}.getType();
                        PushButton pushButton = gson.fromJson(button1, listType);
                        if (!TextUtils.isEmpty(pushButton.label)) {
                            customContentView.setTextViewText(R.id.tVRatingConfirmation, pushButton.label);
                            customContentView.setViewVisibility(R.id.tVRatingConfirmation, View.VISIBLE);
                            String buttonUrl = notification.getString("url");
                            if (!TextUtils.isEmpty(pushButton.url)) {
                                buttonUrl = pushButton.url;
                            }
                            if (!TextUtils.isEmpty(buttonUrl)) {
                                notification.putString(FenvalorPushReceiver.KEY_BUTTON_ACTION_CLICK, buttonUrl);
                                PendingIntent buttonIntent = createContentIntent(context, notification);
                                customContentView.setOnClickPendingIntent(R.id.tVRatingConfirmation, buttonIntent);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            } catch (JSONException e) {

            }
        }


        // A null rating type makes the string switch throw NullPointerException, which leads to
        // the basic fallback. An unknown type matches no case, so the rating items stay hidden.
        String ratingType = ratingSetting.getType();
        int ratingUnSelectedIcon = R.drawable.pt_star_outline;
        int ratingSelectedIcon = R.drawable.pt_star_filled;
        ArrayList<Integer> listIdResource = ratingSetting.getListResourceActive();
        ArrayList<Integer> listIdentifier = ratingSetting.getListIdentifier();
        int position = 0;
        switch (ratingType) {
            case "systemIcon":
                ratingUnSelectedIcon = ratingSetting.getIconResource(ratingSetting.getUnselectedIcon());
                ratingSelectedIcon = ratingSetting.getIconResource(ratingSetting.getSelectedIcon());

                // Each visible item at index position gets the identifier at the same index. If
                // listIdentifier is shorter than listIdResource, get throws and the basic fallback
                // is used instead.
                for (int id : listIdResource) {
                    bigRemoteView.setViewVisibility(id, View.VISIBLE);

                    bigRemoteView.setImageViewResource(id, ratingUnSelectedIcon);

                    bigRemoteView.setOnClickPendingIntent(id, PendingIntentFactory.getPendingIntentNotification(context, notificationId, notification, listIdentifier.get(position)));
                    position++;
                }

                break;
            case "textEmoji":
                   ArrayList<String> ratingText = ratingSetting.getRatingText();
                for (int id : listIdResource) {
                    bigRemoteView.setViewVisibility(id, View.VISIBLE);
                    bigRemoteView.setTextViewText(id, ratingText.get(position));

                    bigRemoteView.setOnClickPendingIntent(id, PendingIntentFactory.getPendingIntentNotification(context, notificationId, notification, listIdentifier.get(position)));
                    position++;
                }
                break;
            case "uploadIcon":
                for (int id : listIdResource) {
                    bigRemoteView.setViewVisibility(id, View.VISIBLE);

                    com.fenvalor.PushTemplate.Utils.loadImageURLIntoRemoteView(id, ratingSetting.getUnselectedIcon(), bigRemoteView, context, pushNotification, notificationId);

                    bigRemoteView.setOnClickPendingIntent(id, PendingIntentFactory.getPendingIntentNotification(context, notificationId, notification, listIdentifier.get(position)));

                    position++;
                }
                break;
        }

        // After a click, the clicked star value (0 when absent) decides which items RatingSetting
        // reports as selected. For textEmoji, selectedIcon is read as a colour string with
        // "#CCCCCC" as fallback; otherwise the selected and unselected icons are swapped in.
        if (FenvalorPushReceiver.class.getSimpleName().equals(extrasFrom)) {
            int rating_star = notification.getInt(Constants.KEY_CLICKED_STAR, 0);
            if (TextUtils.equals(ratingSetting.getType(), "textEmoji")) {
                ArrayList<Integer> listId = ratingSetting.getListResourceSelected(rating_star);

                for (int id : listId) {
                    bigRemoteView.setTextColor(id, com.fenvalor.PushTemplate.Utils.getColour(ratingSetting.getSelectedIcon(), "#CCCCCC"));
                }
            } else {
                ArrayList<Integer> listIdSelected = ratingSetting.getListResourceSelected(rating_star);

                ArrayList<Integer> listIdUnSelected = ratingSetting.getListResourceUnSelected(rating_star);
                if (TextUtils.equals(ratingSetting.getType(), "systemIcon")) {
                    for (int id : listIdSelected) {
                        bigRemoteView.setImageViewResource(id, ratingSelectedIcon);

                    }
                    for (int id : listIdUnSelected) {
                        bigRemoteView.setImageViewResource(id, ratingUnSelectedIcon);

                    }
                }
                else {
                    for (int id : listIdSelected) {
                        com.fenvalor.PushTemplate.Utils.loadImageURLIntoRemoteView(id, ratingSetting.getSelectedIcon(), bigRemoteView, context, pushNotification, notificationId);
                    }
                    for (int id : listIdUnSelected) {
                        com.fenvalor.PushTemplate.Utils.loadImageURLIntoRemoteView(id, ratingSetting.getUnselectedIcon(), bigRemoteView, context, pushNotification, notificationId);

                    }
                }
            }

        }

        // Both views are built from the rating layout, so both carry content_view_big.
        customContentView.setInt(R.id.content_view_big, "setBackgroundColor", com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));
        smallContentView.setInt(R.id.content_view_big, "setBackgroundColor", com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));
        pushNotification.bigContentView = customContentView;
        pushNotification.contentView = smallContentView;

        nMgr.notify(notificationId, pushNotification);
    }


    /**
     * Countdown template. A chronometer counts down a fixed 20 seconds, and the notification is
     * set to remove itself after the same interval.
     */
    private static void renderTimerNotification(Context context, Bundle notification) {
        SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(context);
        NotificationManager nMgr = getNotificationManager(context);

        String iconColor = notification.getString("iconColor");
        String pushId = notification.getString("pushId");
        String campaignName = notification.getString("title");
        String pushTitle = "SampleUser";
        String body = notification.getString("body");
        String image = notification.getString("image");
        String url = notification.getString("url");
        String templateType = notification.getString("templateType");
        String action = notification.getString("action");
        String sound = notification.getString("sound");

        // Get sound's uri
        Uri soundUri = OSUtils.getSoundUri(context, sound);

        Intent deleteIntent = new Intent(context, FenvalorCancelReceiver.class);
        deleteIntent.putExtra(FenvalorPushReceiver.KEY_PUSH_ID, pushId);

        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, deleteIntent.hashCode(), deleteIntent, PendingIntent.FLAG_IMMUTABLE);


        // One value drives both the visible countdown and setTimeoutAfter, which takes effect on
        // API 26 and later.
        long milliseconds = 20000;

        // The chronometer base is measured on the elapsed-realtime clock, which is what
        // RemoteViews.setChronometer expects. It is placed 20000 ms ahead, so the display starts
        // at 0:20 and reaches zero as the timeout fires.
        long chronometerBase = SystemClock.elapsedRealtime() + milliseconds;
        PendingIntent pend = createContentIntent(context, notification);
        ApplicationInfo ai = context.getApplicationInfo();


        Notification n = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(ai.icon)
                .setContentIntent(pend)
                .setDeleteIntent(dismissIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setTimeoutAfter(milliseconds)
                .build();


        int notificationId = notification.getInt(Constants.NOTIFICATION_ID, 0);
        if (notificationId == 0) {
            notificationId = new Random().nextInt();
        }

        RemoteViews bigRemoteView = new RemoteViews(context.getPackageName(), R.layout.timer);
        RemoteViews customContentView = com.fenvalor.PushTemplate.Utils.renderCommonView(context, bigRemoteView, notification, "big", n, notificationId, true);
        RemoteViews smallRemoteView = new RemoteViews(context.getPackageName(),R.layout.timer_collapsed);
        RemoteViews smallContentView = com.fenvalor.PushTemplate.Utils.renderCommonView(context, smallRemoteView, notification, "small", n, notificationId, true);


        // Use the built-in ticker
        bigRemoteView.setChronometer(R.id.chronometer, chronometerBase, null, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Counting down is supported only from API 24. Below that the chronometer keeps its
            // default upward count from the same base.
            bigRemoteView.setChronometerCountDown(R.id.chronometer, true);
        }
        // Use the built-in ticker
        smallRemoteView.setChronometer(R.id.chronometer, chronometerBase, null, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            smallRemoteView.setChronometerCountDown(R.id.chronometer, true);
        }

        n.bigContentView = customContentView;
        n.contentView = smallContentView;

        nMgr.notify(notificationId, n);
    }

    /**
     * Zero-bezel template. A single zero_bezel layout is rendered once and used for both the
     * collapsed and the expanded state.
     */
    private static void renderZeroBezelNotification(Context context, Bundle notification) {
        SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(context);
        NotificationManager nMgr = getNotificationManager(context);

        String iconColor = notification.getString("iconColor");
        String pushId = notification.getString("pushId");
        String title = notification.getString("title");
        String pushTitle = "SampleUser";
        String body = notification.getString("body");
        String image = notification.getString("image");
        String url = notification.getString("url");
        String templateType = notification.getString("templateType");
        String action = notification.getString("action");
        String sound = notification.getString("sound");

        // Get sound's uri
        Uri soundUri = OSUtils.getSoundUri(context, sound);

        Intent deleteIntent = new Intent(context, FenvalorCancelReceiver.class);
        deleteIntent.putExtra(FenvalorPushReceiver.KEY_PUSH_ID, pushId);

        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, deleteIntent.hashCode(), deleteIntent, PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pend = createContentIntent(context, notification);
        ApplicationInfo ai = context.getApplicationInfo();

        Notification n = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(ai.icon)
                .setContentIntent(pend)
                .setDeleteIntent(dismissIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .build();

        int notificationId = notification.getInt(Constants.NOTIFICATION_ID, 0);
        if (notificationId == 0) {
            notificationId = new Random().nextInt();
        }

        RemoteViews bigRemoteView = new RemoteViews(context.getPackageName(), R.layout.zero_bezel);
        RemoteViews customContentView = com.fenvalor.PushTemplate.Utils.renderCommonView(context, bigRemoteView, notification, "big", n, notificationId, true);



        n.bigContentView = customContentView;
        n.contentView = customContentView;

        nMgr.notify(notificationId, n);


    }
    /**
     * Falls back from the given sound to the default notification sound and then to the default
     * ringtone; if no Ringtone can be obtained, nothing plays.
     */
    private static void playRingtone(Context context, Uri soundUri) {
        Uri customSound = soundUri != null ? soundUri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (customSound == null) {
            customSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }


        Ringtone r = RingtoneManager.getRingtone(context, customSound);
        if (r != null) {
            r.play();
        }
    }
    /**
     * Returns the platform notification manager. On API 26 and above it first registers the shared
     * channel with high importance, red lights, vibration, no badge and the default notification
     * sound. Re-registering an existing id does not change those settings, so calling this on
     * every render is harmless.
     */
    private static NotificationManager getNotificationManager(Context context) {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            CharSequence name = "FenvalorPushNotification";
            String description = "FenvalorPush" ;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setShowBadge(false);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setSound(defaultSound, audioAttributes);
            nMgr.createNotificationChannel(mChannel);
        }
        return nMgr;
    }
    /**
     * Registers the shared channel for renderBasicNotification. The payload's lockscreenVisibility
     * chooses private or secret visibility, and any other value, or none, means public. Only the
     * first registration of the id fixes vibration and visibility on a device.
     */
    private static void createNotificationChannel(@NonNull Context context, Bundle notification) {
        NotificationChannel notificationChannel;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int visibilityLevel = NotificationCompat.VISIBILITY_PUBLIC;
            try {
                // The lookup is guarded by a catch, so any failure while reading the key leaves
                // visibility public.
                String lockscreenVisibility = notification.getString("lockscreenVisibility");
            if (!TextUtils.isEmpty(lockscreenVisibility)) {
                if (lockscreenVisibility.equals("private"))
                    visibilityLevel = NotificationCompat.VISIBILITY_PRIVATE;
                else if (lockscreenVisibility.equals("secret"))
                    visibilityLevel = NotificationCompat.VISIBILITY_SECRET;
            }
            }
            catch (Throwable e) {

            }
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // The channel's visible name is the id itself, unlike the descriptive name used in
                // getNotificationManager.
                notificationChannel = new NotificationChannel(channelId, channelId, importance);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(visibilityLevel);
                // Durations in milliseconds that alternate between pause and vibration, starting
                // with a 100 ms pause.
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationChannel.enableLights(true);
            // Create channel in the manager
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
    /**
     * Action button data filled in by Gson through the SerializedName keys. A button is added only
     * when label is non-empty, and url becomes its click target.
     */
    public class PushButton {
        @SerializedName("id")
        public String id;
        @SerializedName("label")
        public String label;
        @SerializedName("iconPath")
        public String iconPath;
        @SerializedName("clickAction")
        public String clickAction;

        String getUrl() {
            return url;
        }

        void setUrl(String url) {
            this.url = url;
        }

        @SerializedName("url")
        public String url;
        PushButton(String id, String label, String iconPath, String clickAction, String url) {
            this.id = id;
            this.label = label;
            this.iconPath = iconPath;
            this.clickAction = clickAction;
            this.url = url;
        }

        String getId() {
            return id;
        }

        void setId(String id) {
            this.id = id;
        }

        String getLabel() {
            return label;
        }

        void setLabel(String label) {
            this.label = label;
        }

        String getIconPath() {
            return iconPath;
        }

        void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        String getClickAction() {
            return clickAction;
        }

        void setClickAction(String clickAction) {
            this.clickAction = clickAction;
        }
    }


    /**
     * Builds a VIEW intent from the payload's "action" value, with NEW_TASK so it can start
     * outside an activity. Returns null when there is no action.
     */
    private static @Nullable Intent getDeepLinkIntent(Bundle notification) {
        String action = notification.getString("action");
        if (action != null) {
            Intent intentActionLink = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
            intentActionLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            return  intentActionLink;
        }
        return null;
    }

    /**
     * Looks only at the first resolved activity that has a non-null name. If that name contains
     * this app's package, the intent is pinned to that package so the link opens in-app; otherwise
     * the intent is left unchanged and the system chooses.
     */
    private static void resolveIntentActivity(Context context, Intent intentActionLink) {
        List<ResolveInfo> aInfoList = context.getPackageManager().queryIntentActivities(intentActionLink, 0);
        if (aInfoList == null || aInfoList.isEmpty())
            return;

        for (ResolveInfo resolveInfo : aInfoList) {
            if (resolveInfo == null)
                continue;

            if (resolveInfo.activityInfo == null)
                continue;

            if (resolveInfo.activityInfo.name == null)
                continue;

            if (resolveInfo.activityInfo.name.contains(context.getPackageName())) {
                //  differentiate own application action from external applications
                intentActionLink.setPackage(resolveInfo.activityInfo.packageName);
            }
            break;
        }

    }

    /**
     * Explicit intent to NotificationProxyActivity carrying the whole payload. CLEAR_TOP with
     * SINGLE_TOP reuses an existing proxy instance instead of stacking a new one.
     */
    @TargetApi(Build.VERSION_CODES.S)
    private static Intent createActivityIntent(@NonNull Context context, @NonNull Bundle message) {
        Intent activityIntent = new Intent(context, NotificationProxyActivity.class);
        activityIntent.putExtras(message);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return activityIntent;
    }

    /**
     * getLaunchIntentForPackage can return null when the app has no launcher activity;
     * openNotification then does nothing.
     */
    public static Intent getActionIntent(@NonNull Context context) {
        if (callbackClass != null)
            return new Intent(context, callbackClass);

        PackageManager packageManager = context.getPackageManager();
         return packageManager.getLaunchIntentForPackage(context.getPackageName());

    }
    /**
     * Explicit broadcast to FenvalorPushReceiver carrying the whole payload.
     */
    private static Intent createBroadcastIntent(@NonNull Context context, @NonNull Bundle message) {
        Intent broadcastIntent = new Intent(context, FenvalorPushReceiver.class);
        broadcastIntent.putExtras(message);
        return broadcastIntent;
    }
    /**
     * Builds the tap intent. If BuildUtil says trampolines must be avoided, the tap opens
     * NotificationProxyActivity directly; otherwise it broadcasts to FenvalorPushReceiver. Each
     * call uses a random request code, so repeated calls with different extras, as the carousel
     * and rating loops make, yield separate PendingIntents.
     */
    public static PendingIntent createContentIntent(@NonNull Context context, @NonNull Bundle message) {
        PendingIntent pendingIntent;
        if (BuildUtil.shouldDisableTrampolines(context)) {
            Intent activityIntent = createActivityIntent(context, message);

            Log.d("SDK_PUSH", "Create PendingIntent -> intent=" + activityIntent + ", extras=" + activityIntent.getExtras());
            pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), activityIntent, BuildUtil.createIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            Intent broadcastIntent = createBroadcastIntent(context, message);
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), new Random().nextInt(), broadcastIntent, BuildUtil.createIntentFlags(0));
        }

        Log.d("SDK_PUSH", "PendingIntent=" + pendingIntent);

        return pendingIntent;
    }

    /**
     * Only a rating-click process type re-renders; the extras, now carrying the click details, go
     * back through showSimpleNotification so the rating template redraws under the same id. Other
     * types are ignored.
     */
    static void handleProcessNotification(Context context, Intent intent) throws JSONException {
        Bundle notification = intent.getExtras();
        if (notification != null) {
            String proc = notification.getString(FenvalorPushHandler.KEY_TYPE_PROCESS_NOTIFICATION, "");
            switch (proc) {
                case FenvalorPushHandler.HANDLE_RATING_CLICK:
                    showSimpleNotification(context, notification);
                    break;
                default:
                    break;
            }
        }
        else {
            Log.e("ERROR", "Intent dont have any extra");
        }
    }
    /**
     * Reads the payload from the intent's extras; without extras nothing happens.
     */
    static void openNotification(Context context, Intent intent) {
        Bundle notification = preHandlePushNotification(context, intent);
        if (notification == null) {
            return;
        }
        openNotification(context, notification);
    }

    /**
     * Opens a tapped notification. The target is chosen in this order: the clicked carousel image
     * URL, then a button URL, then "action", then "url", then the deep-link key. A payload with
     * both action and url therefore opens the action.
     */
    static void openNotification(Context context, @NonNull Bundle notification) {

        String carouselImageClick = notification.getString(Constants.KEY_CLICKED_IMAGE_CAROUSEL);
        String action =  notification.getString("action");
        String buttonActionClick = notification.getString(FenvalorPushReceiver.KEY_BUTTON_ACTION_CLICK);

        String finalUrl;

        if (carouselImageClick != null)
            finalUrl = carouselImageClick;
        else if (buttonActionClick != null)
            finalUrl = buttonActionClick;
        else if (action != null)
            finalUrl = action;
        else {
        finalUrl = notification.getString("url");
        if (finalUrl == null) {
            String dl = notification.getString(Constants.DEEP_LINK_KEY);
            if (dl != null)
                finalUrl = dl;
            }
        }

        // track rating
        String template = notification.getString("template");
        // The rating event is sent only when an app activity other than the proxy is in front, the
        // same condition as the URL branch below.
        if (TextUtils.equals(template,"rating") && ActivityLifecycleCallbacks.getCurrentActivity() != null && !(ActivityLifecycleCallbacks.getCurrentActivity() instanceof NotificationProxyActivity)) {
            int ratingPoint = notification.getInt(Constants.KEY_CLICKED_STAR, 0);
            String ratingSettings = notification.getString("ratingSettings");

            String leadSourceId = notification.getString("leadSourceId", "123");

            RatingSetting ratingSetting = RatingSetting.fromJson(ratingSettings);
            String selectedRating = ratingPoint + "";
            // For textEmoji the star number becomes its label, so a rating of 2 sends
            // ratingText.get(1). Other types, and a rating of 0, send the number itself, such as
            // "4".
            if (ratingPoint > 0 && TextUtils.equals(ratingSetting.getType(), "textEmoji")) {
                ArrayList<String> ratingText = ratingSetting.getRatingText();
                selectedRating = ratingText.get(ratingPoint - 1);
            }
            // The submit_rating event carries the scale and selected rating as properties. Story,
            // campaign and variant ids are sent as nested bundles, each defaulting to an empty
            // string.
            FenvalorTrackEvent fenvalorTrackEvent = new FenvalorTrackEvent("submit_rating");
            fenvalorTrackEvent.setPropsId(leadSourceId);
            Bundle bundle = new Bundle();
            bundle.putInt("rating_scale", ratingSetting.getScale());
            bundle.putString("selected_rating", selectedRating);
            fenvalorTrackEvent.setEventProperties(bundle);

            Bundle objectProps = new Bundle();
            Bundle story = new Bundle();
            story.putString("id", notification.getString("storyId", ""));

            Bundle campaign = new Bundle();
            campaign.putString("id", notification.getString("campaignId", ""));

            Bundle variant = new Bundle();
            variant.putString("id", notification.getString("variantId", ""));

            objectProps.putBundle("story", story);
            objectProps.putBundle("campaign", campaign);
            objectProps.putBundle("variant", variant);

            fenvalorTrackEvent.setObjectProperties(objectProps);

            FenvalorSdk.getInstance().track(fenvalorTrackEvent);
        }

        boolean isProxyOnTop;
        Activity current = ActivityLifecycleCallbacks.getCurrentActivity();
        try {
            isProxyOnTop = current instanceof NotificationProxyActivity;
        } catch (Throwable ignored) {
            isProxyOnTop = false;
        }
        logger.info("isProxyOnTop %s", isProxyOnTop);
        logger.info("current %s", current);
        // With a non-proxy activity in front, the target is handled in place. Otherwise the app is
        // launched with the full payload as extras, and no URL callback, tracking or cancel
        // happens in this call.
        if (current != null && !isProxyOnTop) {

            SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(context);
            // The URL is opened only if the stored preference allows it (it defaults to true). The
            // URL callback below fires whether or not it does.
            boolean isOpenUrl = sharedPrefsHelper.getBoolean(SharedPrefsHelper.KEY_IS_OPEN_URL, true);
            if (finalUrl != null && isOpenUrl) {
                Log.d("finalUrl", finalUrl);
                final Activity activityToUse = ActivityLifecycleCallbacks.getCurrentActivity();
                final Context launchContext = activityToUse != null ? activityToUse : context;
                final String urlToOpen = finalUrl;
                // The VIEW intent is started on the main thread 500 ms later. NEW_TASK is added
                // only if the launch context turns out not to be an Activity, since starting an
                // activity from any other context requires it.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
                    if (!(launchContext instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    launchContext.startActivity(intent);
                }, 500);

            }
            if (finalUrl != null)
                FenvalorSdk.firePushUrlCallback(context,finalUrl);

            // Tracking must read the click-tracking key before it is removed, so the opened
            // handler never receives it.
            trackingOpenedNotification(context,notification);
            notification.remove(FenvalorPushReceiver.KEY_CLICK_TRACKING);
            FenvalorSdk.fireNotificationOpenedHandler(context, notification);
            int notifyId = notification.getInt(Constants.NOTIFICATION_ID, 0);
            Log.d("notifyId", String.valueOf(notifyId));
            Log.d("notification", notification.toString());
            NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the notification by the id getBundle stored; a payload without one cancels
            // id 0.
            nMgr.cancel(notifyId);
            return;
        } else {
            Intent intent = getActionIntent(context);
            if (intent != null) {
                intent.putExtras(notification);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }
        }
    }
    /**
     * Returns null for a null intent or one with no extras; otherwise returns the extras bundle
     * unchanged.
     */
    public static Bundle preHandlePushNotification(Context context, Intent intent) {
        if (intent == null) {
            return  null;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return null;
        }
        return bundle;
    }

    /**
     * Forwards the payload's click-tracking data to FenvalorSdk; null or empty data is skipped.
     */
    private  static void trackingOpenedNotification(Context ctx,Bundle notification) {
        String trackingData = notification.getString(FenvalorPushReceiver.KEY_CLICK_TRACKING);

        if (!TextUtils.isEmpty(trackingData)) {
            FenvalorSdk.handleTrackingUrl(ctx, trackingData);
        }
    }

}

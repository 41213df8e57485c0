/*
 * Builds the PendingIntents that push notification templates attach to their views.
 * getPendingIntentNotification picks a route by template type: rating content opens through a
 * broadcast or the proxy activity, while star clicks and carousel image clicks become broadcasts
 * to FenvalorPushHandler. Those broadcasts carry a handling type, the clicked value and the
 * notification id. setPendingIntent and getActivityIntent are the shared builders behind those
 * routes. The caller's extras Bundle is changed in place: a deep link flag may be added and the
 * carousel link removed.
 */
package com.fenvalor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.fenvalor.PushTemplate.Constants;

import java.util.Random;

public class PendingIntentFactory {
    /**
     * Of these identifiers, getPendingIntentNotification accepts only RATING_CONTENT, the five
     * RATING_CLICK values and CAROUSEL_IMAGE_CLICK, and it throws IllegalArgumentException for any
     * other value.
     */
    public static final int BASIC_CONTENT_PENDING_INTENT = 1;
    public static final int AUTO_CAROUSEL_CONTENT_PENDING_INTENT = 2;
    public static final int MANUAL_CAROUSEL_CONTENT_PENDING_INTENT = 3;
    public static final int MANUAL_CAROUSEL_RIGHT_ARROW_PENDING_INTENT = 4;
    public static final int MANUAL_CAROUSEL_LEFT_ARROW_PENDING_INTENT = 5;
    public static final int MANUAL_CAROUSEL_DISMISS_PENDING_INTENT = 6;
    public static final int RATING_CONTENT_PENDING_INTENT = 7;
    public static final int RATING_CLICK1_PENDING_INTENT = 8;
    public static final int RATING_CLICK2_PENDING_INTENT = 9;
    public static final int RATING_CLICK3_PENDING_INTENT = 10;
    public static final int RATING_CLICK4_PENDING_INTENT = 11;
    public static final int RATING_CLICK5_PENDING_INTENT = 12;
    public static final int CAROUSEL_IMAGE_CLICK = 13;
    public static final int FIVE_ICON_CONTENT_PENDING_INTENT = 14;
    public static final int FIVE_ICON_CLOSE_PENDING_INTENT = 19;
    public static final int PRODUCT_DISPLAY_CONTENT_PENDING_INTENT = 20;
    public static final int PRODUCT_DISPLAY_DL1_PENDING_INTENT = 21;
    public static final int PRODUCT_DISPLAY_DL2_PENDING_INTENT = 22;
    public static final int PRODUCT_DISPLAY_DL3_PENDING_INTENT = 23;
    public static final int PRODUCT_DISPLAY_CONTENT_SMALL1_PENDING_INTENT = 24;
    public static final int PRODUCT_DISPLAY_CONTENT_SMALL2_PENDING_INTENT = 25;
    public static final int PRODUCT_DISPLAY_CONTENT_SMALL3_PENDING_INTENT = 26;
    public static final int PRODUCT_DISPLAY_BUY_NOW_PENDING_INTENT = 27;
    public static final int PRODUCT_DISPLAY_DISMISS_PENDING_INTENT = 28;
    public static final int ZERO_BEZEL_CONTENT_PENDING_INTENT = 29;
    public static final int TIMER_CONTENT_PENDING_INTENT = 30;
    public static final int INPUT_BOX_CONTENT_PENDING_INTENT = 31;
    public static final int INPUT_BOX_REPLY_PENDING_INTENT = 32;

    /**
     * Copies the extras into an explicit intent for NotificationProxyActivity. It uses a random
     * request code, so a later call normally gets its own PendingIntent instead of
     * FLAG_UPDATE_CURRENT replacing the extras of an earlier one.
     */
    public static PendingIntent getActivityIntent(@NonNull Bundle extras, @NonNull Context context) {
        Intent contentIntent = new Intent(context, NotificationProxyActivity.class);
        contentIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        contentIntent.putExtras(extras);
        // The "action" extra is dropped only from the intent copy; the caller's Bundle keeps it.
        contentIntent.removeExtra("action");
        int flagsLaunchPendingIntent = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23, so older releases get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flagsLaunchPendingIntent |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(
                context, new Random().nextInt(), contentIntent, flagsLaunchPendingIntent);
    }

    /**
     * Marks a present deep link with "default_dl" in the caller's Bundle, then builds either the
     * activity fallback when intent is null or a broadcast that uses the caller's requestCode.
     */
    public static PendingIntent setPendingIntent(Context context, int notificationId, Bundle extras, Intent intent, int requestCode) {
        // A present deep link is also marked by a flag
        Object deepLink = extras.get(Constants.DEEP_LINK_KEY);
        if (deepLink != null) {
            extras.putBoolean("default_dl", true);
        }
        if (intent == null) {
            return getActivityIntent(extras, context);
        }
        intent.putExtras(extras);
        intent.removeExtra("action");
        intent.putExtra(Constants.FENVALOR_FROM_KEY, Constants.FENVALOR_FROM);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        int flagsLaunchPendingIntent = PendingIntent.FLAG_UPDATE_CURRENT;
        // Unlike the other two builders, this path adds FLAG_IMMUTABLE only from API 31, so on API
        // 23 to 30 this broadcast stays mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flagsLaunchPendingIntent |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flagsLaunchPendingIntent);
    }

    /**
     * Dispatches on pendingIntentType and always targets FenvalorPushHandler, except for rating
     * content on API 31 and above, which opens the proxy activity.
     */
    public static PendingIntent getPendingIntentNotification(Context context, int notificationId, Bundle extras, int pendingIntentType) {
        Intent intent = new Intent(context, FenvalorPushHandler.class);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // This random code is used only by the rating content branch; the star click and carousel
        // branches choose their own request codes.
        int requestCode = new Random().nextInt();

        switch (pendingIntentType) {
            case RATING_CONTENT_PENDING_INTENT:
                // Overwrites any deep link in the Bundle, so setPendingIntent always finds one and
                // sets "default_dl".
                extras.putString(Constants.DEEP_LINK_KEY, "https://sdk-vendor.example");
                // Below API 31 the content tap is routed as a broadcast; from API 31 on it opens
                // the activity directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    return setPendingIntent(context, notificationId, extras, intent, requestCode);
                } else {
                    return getActivityIntent(extras, context);
                }

            case RATING_CLICK1_PENDING_INTENT:
            case RATING_CLICK2_PENDING_INTENT:
            case RATING_CLICK3_PENDING_INTENT:
            case RATING_CLICK4_PENDING_INTENT:
            case RATING_CLICK5_PENDING_INTENT:
                // For example, RATING_CLICK3_PENDING_INTENT (10) gives star 3, so the intent gets
                // "click3" = true and KEY_CLICKED_STAR = 3.
                int selectedStarNumber = getRatingStarNumber(pendingIntentType);
                intent.putExtras(extras);
                intent.putExtra(Constants.EXTRAS_FROM, "FenvalorPushReceiver");
                intent.putExtra(FenvalorPushHandler.KEY_TYPE_PROCESS_NOTIFICATION, FenvalorPushHandler.HANDLE_RATING_CLICK);
                intent.putExtra("click" + selectedStarNumber, true);
                intent.putExtra(Constants.KEY_CLICKED_STAR, selectedStarNumber);
                intent.putExtra(Constants.NOTIFICATION_ID, notificationId);
                // Each star takes its request code from the supplied array at index star - 1. Star
                // 3 reads requestCodes[2], so the array needs at least as many entries as the
                // highest star clicked.
                int[] requestCodes = extras.getIntArray(Constants.KEY_REQUEST_CODES);

                // Without a request code array, every star falls back to request code 0.
                int requestCodeClick = 0;
                if (requestCodes != null) {
                    requestCodeClick = requestCodes[selectedStarNumber - 1];
                }
                return PendingIntent.getBroadcast(context, requestCodeClick, intent, flags);
            case CAROUSEL_IMAGE_CLICK:
                // The carousel link is moved out of the shared Bundle into its own extra, so it is
                // absent from the caller's Bundle afterwards.
                String deepLinkClick = extras.getString(Constants.CAROUSEL_IMAGE_LINK);
                extras.remove(Constants.CAROUSEL_IMAGE_LINK);
                intent.putExtras(extras);
                intent.putExtra(Constants.EXTRAS_FROM, "FenvalorPushReceiver");
                intent.putExtra(FenvalorPushHandler.KEY_TYPE_PROCESS_NOTIFICATION, FenvalorPushHandler.HANDLE_CAROUSEL_CLICK);
                intent.putExtra(Constants.KEY_CLICKED_IMAGE_CAROUSEL, deepLinkClick);
                intent.putExtra(Constants.NOTIFICATION_ID, notificationId);
                return PendingIntent.getBroadcast(context, new Random().nextInt(), intent, flags);
            default:
                throw new IllegalArgumentException("Invalid pendingIntentType");
        }
    }

    /**
     * Any value other than the first four click types maps to 5, including
     * RATING_CLICK5_PENDING_INTENT and unrelated constants.
     */
    public static int getRatingStarNumber(int pendingIntentType) {
        switch (pendingIntentType) {
            case RATING_CLICK1_PENDING_INTENT:
                return 1;
            case RATING_CLICK2_PENDING_INTENT:
                return 2;
            case RATING_CLICK3_PENDING_INTENT:
                return 3;
            case RATING_CLICK4_PENDING_INTENT:
                return 4;
            default:
                return 5;
        }
    }
}

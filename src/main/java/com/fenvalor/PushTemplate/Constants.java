/*
 * String keys and values used by the push template code to name Bundle extras, notification fields
 * and stored entries. The fields are static and can be read without an instance.
 */
package com.fenvalor.PushTemplate;

public class Constants {
   public static String RIGHT_SWIPE = "right_swipe";
    public static String CAROUSEL_CURRENT = "carousel_current";
    public static String DEEP_LINK_KEY ="fenvalor_dl";
    public static String CAROUSEL_IMAGE_LINK ="fenvalor_carousel_dl";
    public static String NOTIFICATION_ID="fenvalor_noti_id";

    public static String FENVALOR_FROM_KEY = "fenvalor_from";
    public static String FENVALOR_FROM = "FenvalorSdkPushService";

    public static String CAROUSEL_FROM = "carousel_from";
    /**
     * These name whole lists, unlike the numbered carousel_imgN and carousel_dlN extras that Utils
     * reads one key at a time.
     */
    public static String IMAGE_LIST = "carousel_img_list";
    public static String DEEPLINK_LIST ="carousel_dl_list";
    public static String EXTRAS_FROM = "extras_from";

    public static String KEY_CLICKED_STAR = "clickedStar";
    public static String KEY_CLICKED_IMAGE_CAROUSEL = "clickedImageCarousel";
    public static String KEY_REQUEST_CODES = "requestCodes";
}

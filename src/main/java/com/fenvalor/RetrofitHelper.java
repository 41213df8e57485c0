/*
 * Builds request bodies for the SDK's HTTP calls and passes them to five Retrofit service
 * interfaces, all created from RetrofitClientInstance in the constructor. The constructor compares
 * the portal id with one literal, and that single test fixes which data and delivery instances and
 * which tracking URL are used; the other three services are the same for every portal. Methods
 * that take a portalId argument use that argument, while getGenericBody and identify use the id
 * stored at construction. Every call returns a Single or a Call that has not been run, so no
 * request is made until the caller subscribes to or executes it.
 */
package com.fenvalor;

import android.annotation.SuppressLint;
import android.os.Build;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;

class RetrofitHelper {

    private final FenvalorApi fenvalorApi;
    private final FenvalorDataApi fenvalorDataApi;
    private final FenvalorDeliveryApi fenvalorDeliveryApi;
    private final FenvalorAppInboxApi fenvalorAppInboxApi;
    private final FenvalorAnalyticApi fenvalorAnalyticApi;
    /**
     * Stored portal id, read only by getGenericBody and identify. Many methods have their own
     * portalId parameter that shadows it.
     */
    private final String portalId;
    private final String propsId;
    /**
     * Passed as the first argument to the registerUser and event requests. setToken replaces it,
     * so later calls use the new value.
     */
    private String token;
    private String urlTracking;

    RetrofitHelper(String portalId, String propsId, String token) {
        this.fenvalorApi = RetrofitClientInstance.getRetrofitInstance().create(FenvalorApi.class);
        this.fenvalorAppInboxApi = RetrofitClientInstance.getRetrofitAppInboxInstance().create(FenvalorAppInboxApi.class);
        this.fenvalorAnalyticApi = RetrofitClientInstance.getRetrofitAnalyticInstance().create(FenvalorAnalyticApi.class);
        this.portalId = portalId;
        this.propsId = propsId;
        this.token = token;
        // A null portalId throws NullPointerException here, so a portal id is required. The one id
        // that matches the literal gets the non-production data and delivery instances; every
        // other id gets the production ones.
        if (portalId.equals("33167")) {
            fenvalorDataApi = RetrofitClientInstance.getRetrofitDataInstance().create(FenvalorDataApi.class);
            fenvalorDeliveryApi = RetrofitClientInstance.getRetrofitDeliveryInstance().create(FenvalorDeliveryApi.class);
            this.urlTracking = "https://sandbox-tracking.example/";
        }else {
            fenvalorDataApi = RetrofitClientInstance.getRetrofitDataProductionInstance().create(FenvalorDataApi.class);
            fenvalorDeliveryApi = RetrofitClientInstance.getRetrofitDeliveryProductionInstance().create(FenvalorDeliveryApi.class);
            this.urlTracking = "https://tracking.example/";
        }
    }

    /**
     * Static copy of the constructor's branch that needs no instance. It must keep the same
     * literal and URLs as the constructor, or this result and the instance's urlTracking field
     * will disagree.
     */
    public static String getUrlTracking(String portalId) {
        if (portalId.equals("33167")) {
            return  "https://sandbox-tracking.example/";
        }else {
            return "https://tracking.example/";
        }
    }

    void setToken(String token) {
        this.token = token;
    }

    /**
     * Starts from getGenericBody, so each registration carries the timestamp and the stored portal
     * id. customData is nested as one map under its own key and is left out when null, but a null
     * email or phone is still put into the body.
     */
    Single<JsonObject> registerUser(String email, String phone, HashMap<String, Object> customData) {
        HashMap<String, Object> body = getGenericBody();
        body.put("email", email);
        body.put("phone", phone);
        if (customData != null) {
            body.put("customData", customData);
        }
        return fenvalorApi.registerUser(token, body);
    }

    /**
     * Unlike customData in registerUser, eventData is put into the body even when it is null.
     */
    Single<JsonObject> customEvent(String eventName, HashMap<String, Object> eventData) {
        HashMap<String, Object> body = getGenericBody();
        body.put("eventName", eventName);
        body.put("eventData", eventData);
        return fenvalorApi.event(token, body);
    }

    Call<JsonObject> getApplicationInfo(String portalId, String applicationId) {
        return fenvalorApi.getApplicationInfo(portalId, applicationId);
    }

    /*
     * Returns the current time formatted as a timestamp string,
     * or an empty string if formatting fails
     */
    @SuppressLint("SimpleDateFormat")
    private String getTimestamp() {
        try {
            // The 'Z' is a quoted literal, not a zone pattern. Only the UTC time zone set on the
            // next line makes that suffix correct.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.format(new Date());
        } catch (Throwable t) {
            t.printStackTrace();
            return "";
        }
    }

    /**
     * Returns a new map on every call, so callers can add keys without touching other requests.
     * portalId goes in here as the stored string, whereas identify and the inbox methods send it
     * as an int.
     */
    HashMap<String, Object> getGenericBody() {
        HashMap<String, Object> body = new HashMap<>();
        body.put("reportedDateTimeUtc", getTimestamp());
        body.put("portalId", portalId);
        return  body;
    }

    /**
     * Changes and returns the same map it is given, overwriting any existing platform, osVersion
     * or language entries. osVersion is SDK_INT as text, so 33 becomes "33".
     */
    HashMap<String, Object> addCustomData(HashMap<String, Object> body) {
        body.put("platform", "ANDROID");
        body.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        body.put("language", Locale.getDefault().getLanguage());
        return body;
    }

    /**
     * Builds its own snake_case body instead of using getGenericBody, so no timestamp is sent. The
     * token parameter shadows the field, so the push token passed in becomes the identifier, not
     * the stored token. parseInt throws NumberFormatException if the stored portal id is not
     * numeric.
     */
    Single<JsonObject> identify(String token, String deviceId, String channel) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("portal_id", Integer.parseInt(portalId));
        body.put("identifier", token);
        body.put("channel", channel);
        body.put("device_id", deviceId);
        return fenvalorApi.identify(body);
    }

    /**
     * This method and the three below pass their arguments straight to the data or delivery
     * service picked in the constructor. The host therefore depends on the constructor's portal
     * id, even though a portalId is also passed here.
     */
    Single<JsonObject> fireEvent(String portalId, String propsId, HashMap<String, Object> body) {
        return fenvalorDataApi.fireEvent(portalId, propsId, body);
    }

    Call<JsonObject> trackEvent(String portalId, String propsId, HashMap<String, Object> body) {
        return fenvalorDataApi.trackEvent(portalId, propsId, body);
    }

    Call<JsonObject> trackEventDelivery(String portalId, String propsId, HashMap<String, Object> body) {
        return fenvalorDeliveryApi.trackEventDelivery(portalId, propsId, body);
    }

    Call<JsonObject> getMediaJson(String portalId, String propsId, HashMap<String, Object> body) {
        return fenvalorDeliveryApi.getMediaJson(portalId, propsId, body);
    }

    Call<JsonObject> getTemplateInfo(HashMap<String, Object> body) {
        return fenvalorDeliveryApi.getTemplateInfo(body);
    }

    Call<JsonObject> getViewInfo(String timestamp, String signature, String requestId, HashMap<String, Object> body) {
        return fenvalorDeliveryApi.getViewInfo(timestamp, signature, requestId, body);
    }

    /**
     * portalId and destinationId both go through Integer.parseInt, so a null or non-numeric value
     * throws before any request object exists. page and limit are sent as given with no range
     * check, and source is always the literal mobile.
     */
    Call<JsonObject> getListNotification(
            String portalId,
            List<String> catalogs,
            String destinationId,
            String lookupId,
            String lookupType,
            int page, int limit) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("portalId", Integer.parseInt(portalId));
        body.put("lookupId", lookupId);
        body.put("lookupType", lookupType);
        body.put("catalogs", catalogs);
        body.put("destinationId", Integer.parseInt(destinationId));
        body.put("page", page);
        body.put("limit", limit);
        body.put("source", "mobile");
        return fenvalorAppInboxApi.getListNotification(body);
    }

    /**
     * The messageId list is sent under the key ids, and status is sent unchanged as an int.
     */
    Call<JsonObject> updateNotification(String portalId, List<String> messageId, int status, String destinationId, String lookupId, String lookupType) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("status", status);
        body.put("lookupId", lookupId);
        body.put("lookupType", lookupType);
        body.put("destinationId", Integer.parseInt(destinationId));
        body.put("portalId", Integer.parseInt(portalId));
        body.put("ids", messageId);
        return fenvalorAppInboxApi.updateNotification(body);
    }

    /**
     * Mixes key styles: customer_id is snake_case while portalId is camelCase. No lookup or
     * destination fields are sent.
     */
    Call<JsonObject> markAllAsRead(String portalId, String customerId) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("customer_id", customerId);
        body.put("portalId", Integer.parseInt(portalId));
        return fenvalorAppInboxApi.markAllAsRead(body);
    }

    /**
     * Builds the same four-field body as getAllLabels below; only the inbox endpoint differs.
     */
    Call<JsonObject> getCountNotificationUnread(String portalId, String lookupId, String lookupType, String destinationId) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("lookupId", lookupId);
        body.put("lookupType", lookupType);
        body.put("destinationId", Integer.parseInt(destinationId));
        body.put("portalId", Integer.parseInt(portalId));
        return fenvalorAppInboxApi.getCountNotificationUnread(body);
    }

    Call<JsonObject> getAllLabels(String portalId, String lookupId, String lookupType, String destinationId) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("lookupId", lookupId);
        body.put("lookupType", lookupType);
        body.put("destinationId", Integer.parseInt(destinationId));
        body.put("portalId", Integer.parseInt(portalId));
        return fenvalorAppInboxApi.getListLabel(body);
    }

    /**
     * messageId is passed as its own argument rather than in the body, and unlike the other inbox
     * calls no destinationId is sent.
     */
    Call<JsonObject> getMessageDetail(String messageId, String portalId, String lookupId, String lookupType) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("lookupId", lookupId);
        body.put("lookupType", lookupType);
        body.put("portalId", Integer.parseInt(portalId));
        return  fenvalorAppInboxApi.getMessageDetail(messageId, body);
    }

    Call<JsonObject> getReaderSegment(String customerId) {
        return fenvalorAnalyticApi.getReaderSegment(customerId);
    }
}

/*
 * Holds one analytics event, made of a name, a list of item bundles and several property bundles,
 * and flattens it into the map sent as the request body. The flattening also pulls in SDK-wide
 * values and values kept in shared preferences. Callers fill the bundles through constructors and
 * setters, then call getEventBody or getEventDeliveryBody. getEventBody writes into
 * objectProperties and eventProperties themselves, so a second call on the same instance finds the
 * keys from the first call already set.
 */
package com.fenvalor;

import android.os.Bundle;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FenvalorTrackEvent {
    private final String eventName;
    /**
     * Becomes the "dims" section of the body; getEventBody adds its "customers" and "users"
     * entries to this same bundle.
     */
    private Bundle objectProperties = new Bundle();
    /**
     * Stays null when a constructor without items is used, and is passed as it is to
     * Utils.convertArrayBundleToMap.
     */
    private ArrayList<Bundle> items;
    private Bundle eventProperties = new Bundle();
    /**
     * Per-event override of the SDK's props id, used only when non-null.
     */
    private String propsId;

    private Bundle customerProperties = new Bundle();
    private Bundle userProperties = new Bundle();

    private final static Logger logger = Logger.with(FenvalorSdk.LogLevel.DEBUG);

    final static String EVENT_APP_PUSH_SUBSCRIBE = "app_push_subscribe";
    final static String EVENT_APP_INSTALL = "app_install";
    final static String EVENT_SCREEN_VIEW = "view_screenview";

    public FenvalorTrackEvent(String eventName){
        objectProperties = new Bundle();
        this.eventName = eventName;
    }

    public FenvalorTrackEvent(String eventName, Bundle customerProperties){
        objectProperties = new Bundle();
        this.eventName = eventName;
        this.customerProperties = customerProperties;
    }

    /**
     * The item constructors leave objectProperties, eventProperties (unless given) and the
     * customer and user bundles at their field initial values, so none of them is null.
     */
    public FenvalorTrackEvent(String eventName, ArrayList<Bundle> items){
        this.eventName = eventName;
        this.items = items;
    }

    public FenvalorTrackEvent(String eventName, ArrayList<Bundle> items, Bundle eventProperties){
        this.eventName = eventName;
        this.items = items;
        this.eventProperties = eventProperties;
    }

    public void setItems(ArrayList<Bundle> items) {
        this.items = items;
    }

    public ArrayList<Bundle> getItems() {
        return this.items;
    }

    public void setCustomerProperties(Bundle customerProperties) {
        this.customerProperties = customerProperties;
        // A customer_id found here is also stored on the SDK singleton, which getEventBody reads
        // as the fallback id for events without customer properties.
        if (customerProperties.getString("customer_id") != null) {
            FenvalorSdk.getInstance().setCustomerId(customerProperties.getString("customer_id"));
        }
    }

    public Bundle getCustomerProperties() {
        return customerProperties;
    }

    public Bundle getEventProperties() {
        return eventProperties;
    }

    public void setEventProperties(Bundle eventProperties) {
        this.eventProperties = eventProperties;
    }

    public void setPropsId(String propsId) {
        this.propsId = propsId;
    }

    public String getPropsId() {
        return propsId;
    }

    public void setUserProperties(Bundle userProperties) {
        this.userProperties = userProperties;
    }

    public Bundle getUserProperties() {
        return userProperties;
    }

    public void setObjectProperties(Bundle objectProperties) {
        this.objectProperties = objectProperties;
    }

    public Bundle getObjectProperties() {
        return objectProperties;
    }

    public HashMap<String, Object> getEventBody() {
        FenvalorSdk sdk = FenvalorSdk.getInstance();
        String portalId = sdk.getPortalId();
        String propId = sdk.getPropsId();
        // The per-event value wins over the SDK-wide props id.
        if (this.propsId != null) {
            propId = this.propsId; //Override propsId
        }
        String uid = sdk.getUid();
        SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(FenvalorSdk.getInstance().getContext());
        String utm = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_UTM);
        String session_id = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_SESSION_ID);
        String clickBeacon = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_CLICK_BEACON);
        //Get customer id from sdk or fetch from preferences
        String customerId = sdk.getCustomerId();
        // A null or empty id on the SDK falls back to the id kept in shared preferences.
        if (TextUtils.isEmpty(customerId)) {
            customerId = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_CUSTOMER_ID);
        }

        // dims is the same object as objectProperties, not a copy, so the entries put below stay
        // on this event after the call.
        Bundle dims = objectProperties;
        // set customer properties
        if (!customerProperties.isEmpty()) {
            dims.putBundle("customers", customerProperties);
            //identify type = exact
            eventProperties.putString("identify_type", "exact");
        } else if(!TextUtils.isEmpty(customerId)) {
            Bundle customerProperties = new Bundle();
            customerProperties.putString("customer_id", customerId);
            dims.putBundle("customers", customerProperties);
            //identify type = predict
            eventProperties.putString("identify_type", "predict");
        }
        // set user properties
        if (!userProperties.isEmpty()) {
            // user_id is added only when the caller already supplied some user properties; an
            // empty bundle produces no "users" entry.
            userProperties.putString("user_id", uid);
            dims.putBundle("users", userProperties);
        }
        // set context
        Bundle context = FenvalorSdk.getInstance().getTrackingContext();

        //Get UTM
        if (!TextUtils.isEmpty(utm)) {
            // UTM values are stored as a JSON string. Each top-level value is written to
            // eventProperties as its toString form, replacing any same-named key. Example:
            // {"utm_source":"mail"} ends up as extra.utm_source = "mail".
            HashMap<String, Object> hashMapUtm = Utils.convertJsonToHashMap(utm);
            //Put UTM into event-properties
            for (Map.Entry<String, Object> entry : hashMapUtm.entrySet()) {
                eventProperties.putString(entry.getKey(), entry.getValue().toString());
            }
        }
        //Get Click beacon
        if (!TextUtils.isEmpty(clickBeacon)) {
            eventProperties.putString("click_bc", clickBeacon);
        }
        //Get session-id
        if (!TextUtils.isEmpty(session_id)) {
            eventProperties.putString("session_id", session_id);
        }

        //default visitor type = return
        if (TextUtils.isEmpty(eventProperties.getString("visitor_type"))) {
            // The default is applied only when visitor_type is missing or empty, so a
            // caller-supplied value is kept.
            eventProperties.putString("visitor_type", "return");
        }

        Date todayDate = new Date();
        SimpleDateFormat outputTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        // Every Bundle is converted to a plain map by Utils so that the body holds only map, list
        // and scalar values.
        HashMap<String, Object> json = new HashMap<>();
        json.put("en", eventName);
        json.put("portal_id", portalId);
        json.put("prop_id", propId);
        json.put("resp_type", "json");
        json.put("items", Utils.convertArrayBundleToMap(items));
        json.put("dims",  Utils.convertBundleToMap(dims));
        json.put("extra", Utils.convertBundleToMap(eventProperties));
        json.put("uid", uid);
        json.put("context", Utils.convertBundleToMap(context));
        return json;
    }

    /**
     * Builds the same body as getEventBody with an added format key. getEventBody creates a new
     * map on each call, so this key does not leak into other callers' maps.
     */
    public HashMap<String, Object> getEventDeliveryBody() {
        HashMap<String, Object> json = getEventBody();
        json.put("format", "json");
        return  json;
    }
}

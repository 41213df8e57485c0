/*
 * Stateless static helpers. They cover query parsing for UTM parameters and the click beacon,
 * conversions between JSON text, maps and Bundles, SHA-256 hex hashing, unwrapping a Context to
 * its Activity, and screen measurements. Only the Bundle conversions call each other: the list
 * form maps each Bundle, and nested Bundles recurse.
 */
package com.fenvalor;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String UTM_PREFIX = "utm_";
    private static final String CLICK_BEACON = "click_bc";

    public static JSONObject toJsonObject(String json) throws JSONException {
        return new JSONObject(json);
    }

    // The utm_* parameters of a query, kept only when UTM association is on
    public static Map<String, String> getUTMMap(String query, Boolean isAssociate) {
        Map<String, String> utm = new HashMap<>();
        // A null query or association turned off gives an empty map; isAssociate is unboxed, so
        // passing null throws NullPointerException.
        if (query == null || !isAssociate) {
            return utm;
        }
        // Prefixing "?" lets Uri parse the bare query. For example, "utm_source=mail&x=1" yields
        // {utm_source=mail}, and for a repeated name only the first value is kept.
        Uri uri = Uri.parse("?" + query);
        for (String name : uri.getQueryParameterNames()) {
            if (name.startsWith(UTM_PREFIX)) {
                utm.put(name, uri.getQueryParameter(name));
            }
        }
        return utm;
    }

    public static String getClickBeacon(String query) {
        if (query == null) {
            return null;
        }
        // Returns null when click_bc is absent; getQueryParameter decodes percent escapes in the
        // value.
        return Uri.parse("?" + query).getQueryParameter(CLICK_BEACON);
    }

    public static HashMap<String, Object> convertJsonToHashMap(String json) {
        // Gson reads JSON numbers into an Object map as Double, so {"n":1} comes back with n =
        // 1.0.
        return new Gson().fromJson(json, new TypeToken<HashMap<String, Object>>() {}.getType());
    }

    public static HashMap<String, Object> convertBundleToMap(Bundle bundle) {
        HashMap<String, Object> map = new HashMap<>();
        if (bundle == null) {
            return map;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Nested Bundles become nested maps; every other value, including arrays and lists, is
            // put into the map as it is.
            map.put(key, value instanceof Bundle ? convertBundleToMap((Bundle) value) : value);
        }
        return map;
    }

    public static List<HashMap<String, Object>> convertArrayBundleToMap(ArrayList<Bundle> bundles) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        if (bundles != null) {
            for (Bundle bundle : bundles) {
                list.add(convertBundleToMap(bundle));
            }
        }
        return list;
    }

    // The JSON that Retrofit's Gson converter writes for the same map as a request body
    public static String convertNestedMapToJson(Map<String, Object> map) {
        return new Gson().toJson(map);
    }

    public static String getSha256ForString(String value) {
        try {
            // The UTF-8 bytes are hashed and each byte is printed as two lowercase hex digits,
            // giving 64 characters; a negative byte prints as its unsigned value, so (byte) -1
            // becomes "ff".
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static Activity getActivityFromContext(Context context) {
        // Walks the base-context chain until it finds an Activity; reaching a context that is not
        // a wrapper, such as an Application's base, returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static int getBestScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes system decorations such as the status and navigation bars,
        // unlike getMetrics.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the status bar height by name in the platform's dimen resources and returns 0
        // when the platform has no such resource.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}

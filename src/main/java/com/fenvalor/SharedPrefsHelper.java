/*
 * Wraps a SharedPreferences store with typed save and read methods keyed by the constants declared
 * here. The store is a static field that every constructor call replaces, so all instances and
 * both static permission methods share whichever SharedPreferences was passed last. The static
 * methods throw NullPointerException until one instance has been built. Most writes use commit,
 * which writes at once; the callback and permission writes use apply. Missing keys read back as an
 * empty string, -31, -0.31f or true, so callers compare with those values to detect an absent key.
 */
package com.fenvalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class SharedPrefsHelper {

    private static SharedPreferences sharedPreferences;

    public SharedPrefsHelper(SharedPreferences sp) {
        sharedPreferences = sp;
    }

    public static final String KEY_TOKEN_REGISTERED = "TokenRegistered";
    public static final String KEY_PUSH_TOKEN = "PushToken";
    public static final String KEY_PROCESS_PUSH_TOKEN = "PushTokenTime";
    public static final String KEY_SUBSCRIBED = "Subscribed";
    public static final String KEY_UID_PUSH_TOKEN = "uidPushToken";
    public static final String KEY_PORTAL_ID = "atPortalId";
    public static final String KEY_UTM = "atUTM";
    public static final String KEY_FIRST_TIME_RUN = "atFirstTimeRunApp";
    public static final String KEY_SESSION_ID = "atSession";
    public static final String KEY_ASSOCIATE_UTM = "atAssociate";
    public static final String KEY_CUSTOMER_ID = "atCustomerId";
    public static final String KEY_VISITOR_ID = "atVisitorId";
    public static final String KEY_CLICK_BEACON = "atBeacon";
    public static final String KEY_DEFAULT_ICON = "atDefaultIcon";
    public static final String KEY_DEFAULT_ICON_COLOR = "atDefaultIconColor";
    public static final String KEY_OPENED_CALLBACK = "atNotificationOpenedCallback";
    public static final String KEY_PROPS_ID = "atPropsId";
    public static final String KEY_IS_OPEN_URL = "atIsOpenUrl";

    public void saveData(String key, String data) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(key, data);
        editor.commit();
    }

    public void saveData(String key, Integer data) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(key, data);
        editor.commit();
    }

    public void saveData(String key, Boolean data) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(key, data);
        editor.commit();
    }

    public void saveData(String key, Float data) {
        SharedPreferences.Editor editor = getEditor();
        editor.putFloat(key, data);
        editor.commit();
    }

    /**
     * Stores only the handler's class name, so getCallback can rebuild it later by reflection. Any
     * state held by the handler object is lost.
     */
    public void saveData(String key, FenvalorSdk.OSNotificationOpenedHandler callback){
        SharedPreferences.Editor editor = getEditor();
        editor.putString(key, callback.getClass().getName()).apply();
    }

    public String getString(String key){
        return sharedPreferences.getString(key, "");
    }

    public Integer getInteger(String key) {
        // -31 means the key is missing, so a stored -31 cannot be told apart from an absent value.
        // The same holds for getLong below, which SaveTokenUseCase relies on.
        return sharedPreferences.getInt(key, -31);
    }

    public long getLong(String key) {
        return sharedPreferences.getLong(key, -31);
    }

    void saveData(String key, Long data) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(key, data);
        editor.commit();
    }

    void removeData(String key) {
        SharedPreferences.Editor editor = getEditor();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Returns true when the key is missing. Use the two-argument form for a different default.
     */
    Boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, true);
    }

    Boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    FenvalorSdk.OSNotificationOpenedHandler getCallback(String key) {
        // Defaults to null here, unlike getString, so a missing key is not confused with an empty
        // name.
        String callbackClassName = sharedPreferences.getString(key, null);

        if(callbackClassName != null) {
            Class<?> callbackClass = null;
            try {
                callbackClass = Class.forName(callbackClassName);
                // newInstance needs an accessible no-argument constructor. A missing class, an
                // abstract class or an inaccessible constructor is logged and returns null, but a
                // class that does not implement the handler interface throws ClassCastException to
                // the caller.
                return (FenvalorSdk.OSNotificationOpenedHandler) callbackClass.newInstance();
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                FenvalorSdk.logger.error(e, "Unable to make the notification opened handler " + callbackClassName);
                return null;
            }
        }
        return null;
    }

    Float getFloat(String key) {
        // -0.31f means the key is missing.
        return sharedPreferences.getFloat(key, (float) -0.31);
    }

    private SharedPreferences.Editor getEditor() {
        return sharedPreferences.edit();
    }

    /**
     * The permission name itself is the preference key, so these entries sit in the same store as
     * the KEY_ constants.
     */
    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime) {
        sharedPreferences.edit().putBoolean(permission, isFirstTime).apply();
    }

    /**
     * Returns true for a permission never recorded, and keeps doing so until
     * firstTimeAskingPermission stores false.
     */
    public static boolean isFirstTimeAskingPermission(Context context, String permission) {
        return sharedPreferences.getBoolean(permission, true);
    }
}

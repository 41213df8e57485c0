/*
 * Decides whether a push token must be sent to the identify endpoint. If so, it stores the uid
 * from the response, reports an app-push subscribe event and records the time. processToken checks
 * the token against the token, uid and last-identify time saved in shared preferences. identify
 * makes the request on a new thread and handles the result on the main thread. The token is saved
 * at once, but the uid and the time only after a successful response. After a failure, the next
 * call retries only if the uid is still missing or five minutes have passed since the last
 * success.
 */
package com.fenvalor;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

import retrofit2.HttpException;

class SaveTokenUseCase extends BaseUC {
    final int PERMISSION_REQUEST_CODE = 112;
    private static final Logger logger = Logger.with(FenvalorSdk.getInstance().getLogLevel());

    private HelpersPackage hp;
    private Context ctx;
    private String deviceId;
    private String eventTemplate = "Identify => ";
    private FenvalorSdk instance;

    SaveTokenUseCase(Context context, HelpersPackage helper, String newDeviceId, FenvalorSdk instanceSDK) {
        super(helper);
        hp = helper;
        deviceId = newDeviceId;
        ctx = context;
        instance = instanceSDK;
    }

    void run(String token) {
        processToken(token);
    }

    void processToken(String token) {
        String uid = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_UID_PUSH_TOKEN);
        String persistedToken = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_PUSH_TOKEN);
        // With no stored time, getLong returns -31, so the check below becomes now >= 299969. Any
        // real clock passes that, so the first run always identifies.
        long processPushTokenTime = sharedPrefsHelper.getLong(SharedPrefsHelper.KEY_PROCESS_PUSH_TOKEN);
        Date date = new Date();
        long timestampNow = date.getTime();

        // Identify again when no uid or token is stored, the token changed,
        // or at least 5 mins (300000ms) have passed since the last identify
        if (uid.equals("")
                || persistedToken.equals("")
                || !persistedToken.equals(token)
                || timestampNow >= processPushTokenTime + 300000){
            // identify only starts the request. The next line saves the token before any response
            // arrives, so a changed token is recorded even if identify then fails.
            identify(token);
            sharedPrefsHelper.saveData(SharedPrefsHelper.KEY_PUSH_TOKEN, token);
            logger.debug("Push token persisted" + "\n" + token);
        } else {
            logger.debug("uid exist, don't need to fetch new uid");
            logger.debug("uid: " + uid);
            logger.debug("Token: " + token);
        }
    }

    void identify(String token) {
        // The channel is always fcm. The subscription is handed to BaseUC's trackSubscription.
        trackSubscription(networkRepository.identify(token, deviceId, "fcm")
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(json -> {
                            logger.debug(this.eventTemplate + json.toString());
                            // A response without data.uid throws here or on the next line. Nothing
                            // after that point runs, so neither the uid nor the timestamp is
                            // saved.
                            JsonElement uid = ((JsonObject) json.get("data")).get("uid");

                            // save uid to shared preferences
                            sharedPrefsHelper.saveData(SharedPrefsHelper.KEY_UID_PUSH_TOKEN, uid.getAsString());

                            FenvalorTrackEvent event = new FenvalorTrackEvent(FenvalorTrackEvent.EVENT_APP_PUSH_SUBSCRIBE);
                            Bundle userProperties = new Bundle();
                            userProperties.putString("fenvalor_apppush_uid", uid.getAsString());
                            event.setUserProperties(userProperties);
                            /*
                             * Neu co customer_id thi gui 2 params: customer_id va fenvalor_apppush_uid, khong thi chi can gui
                               fenvalor_apppush_uid
                            */
                            if(instance.getCustomerId() != null) {
                                Bundle customer = new Bundle();
                                customer.putString("customer_id", instance.getCustomerId());
                                customer.putString("fenvalor_apppush_uid", uid.getAsString());
                                customer.putString("update_mode", "1");
                                event.setCustomerProperties(customer);
                            }
                            // The event is reported through the FenvalorSdk singleton, not the
                            // instance field, though the customer id above is read from the
                            // instance field.
                            FenvalorSdk.getInstance().track(event);
                            Date date = new Date();
                            long timestampNow = date.getTime();
                            // save to timestamp token to check before fetch api
                            sharedPrefsHelper.saveData(SharedPrefsHelper.KEY_PROCESS_PUSH_TOKEN, timestampNow);
                        }, throwable -> {
                            if (throwable instanceof HttpException)
                                logger.error(throwable, "Unable to fire event to CDP");
                            else {
                                logger.error(throwable, "Unable to fire event to CDP");
                            }
                        }));
    }
}

/*
 * Sends a named custom event with its data through the network repository, but only when a push
 * token is already stored in shared preferences; otherwise it logs a debug line and sends nothing.
 * The request is subscribed on a new thread, its result is handled on the Android main thread, and
 * the subscription is handed to trackSubscription from the base class. A success logs the event
 * name with the response JSON, and a failure is logged as an error.
 */
package com.fenvalor;

import android.annotation.SuppressLint;

import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import retrofit2.HttpException;

class CustomEventUseCase extends BaseUC {
    private final static Logger logger = Logger.with(FenvalorSdk.getInstance().getLogLevel());
    CustomEventUseCase(HelpersPackage hp) {
        super(hp);
    }

    @SuppressLint("CheckResult")
    void run(String eventName, HashMap<String, Object> eventData) {
        String token = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_PUSH_TOKEN);
        // An empty stored token means the device has not registered for push, so the event is
        // skipped and only logged.
        if (token.length() > 0) {
            trackSubscription(networkRepository.customEvent(eventName, eventData)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            json -> {
                                logger.debug(eventName + json.toString());
                            },
                            throwable->{
                                // HTTP failures go to getErrorMessage together with the event
                                // name; any other error is logged with its own message.
                                if (throwable instanceof HttpException) {
                                    logger.error(throwable,getErrorMessage(eventName, (HttpException) throwable));
                                } else {
                                    logger.error(throwable, eventName + throwable.getMessage());
                                }
                            }));
        } else {
            logger.debug("can't send custom event -> token not registered");
        }
    }
}

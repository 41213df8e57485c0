/*
 * Sends a map of event data through the network repository's fireEvent for a fixed portal id and
 * props id. The request runs on a new thread and its result is handled on the Android main thread.
 * Success logs the JSON response and failure is logged. The subscription is handed to BaseUC's
 * trackSubscription.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import retrofit2.HttpException;

class PushEventUseCase extends BaseUC {

    /**
     * The log level is read from FenvalorSdk.getInstance() when the class initialises, so the SDK
     * instance must be reachable before first use.
     */
    private static final Logger logger = Logger.with(FenvalorSdk.getInstance().getLogLevel());
    private String eventTemplate;
    private String portalId;
    private String propsId;

    PushEventUseCase(HelpersPackage helpersPackage, String portalId, String propsId) {
        super(helpersPackage);
        this.eventTemplate = "push event ";
        this.portalId = portalId;
        this.propsId = propsId;
    }

    void run(HashMap<String, Object> mapData) {
        trackSubscription(networkRepository
                .fireEvent(portalId, propsId, mapData)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (JsonObject json) -> logger.debug(eventTemplate + json.toString()),
                        (Throwable throwable) -> {
                            // HTTP failures get a fixed message; any other failure is logged with
                            // its own message.
                            if (throwable instanceof HttpException) {
                                logger.error(throwable, "Unable to fire event to CDP");
                            } else {
                                logger.error(throwable, throwable.getMessage());
                            }
                        }));
    }
}

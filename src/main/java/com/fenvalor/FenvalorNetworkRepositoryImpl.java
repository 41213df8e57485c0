/*
 * Implements the network repository by handing nearly every request to one RetrofitHelper built
 * from the portal id, property id and token. Only customEvent adds behavior. Its Single is wrapped
 * so that retryable HTTP errors are retried up to three times, sixty seconds apart. Attempt counts
 * are kept in retryMap, keyed by the observable's hash code. Gamification uses a separate Retrofit
 * API that exists only after initGamification; until then the game methods return null.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.HttpException;

/**
 * @hide
 */
class FenvalorNetworkRepositoryImpl implements FenvalorNetworkRepository {
    private RetrofitHelper retrofitHelper;
    /**
     * Retry attempts made so far for each wrapped observable, keyed by its hashCode; set to 0 when
     * wrapped and raised by one per retry.
     */
    ConcurrentHashMap<Integer, Integer> retryMap = new ConcurrentHashMap<>();
    /**
     * Null until initGamification builds it.
     */
    private GamificationApi gamificationApi;

    FenvalorNetworkRepositoryImpl(String portalId, String propsId, String token) {
        // Every non-gamification call shares this helper, so updateToken changes it in place.
        retrofitHelper = new RetrofitHelper(portalId, propsId, token);
    }

    @Override
    public Observable<JsonObject> customEvent(String eventName, HashMap<String, Object> property) {
        // The only request wrapped with HTTP retry; every other method returns the helper's result
        // unchanged.
        return retryOnHttpError(retrofitHelper.customEvent(eventName, property));
    }

    @Override
    public void updateToken(String pushToken) {
        retrofitHelper.setToken(pushToken);
    }

    @Override
    public Single<JsonObject> identify(String token, String deviceId, String channel) {
        return retrofitHelper.identify(token, deviceId, channel);
    }

    /*A single return value that may represent an error*/
    @Override
    public Single<JsonObject> fireEvent(String portalId, String propsId, HashMap<String, Object> property) {
        return retrofitHelper.fireEvent(portalId, propsId, property);
    }

    @Override
    public Call<JsonObject> trackEvent(String portalId, String propsId, HashMap<String, Object> property) {
        return retrofitHelper.trackEvent(portalId, propsId, property);
    }

    @Override
    public Call<JsonObject> trackEventDelivery(String portalId, String propsId, HashMap<String, Object> property) {
        return retrofitHelper.trackEventDelivery(portalId, propsId, property);
    }

    @Override
    public Call<JsonObject> getMediaJson(String portalId, String propsId, HashMap<String, Object> property) {
        return retrofitHelper.getMediaJson(portalId, propsId, property);
    }

    @Override
    public Call<JsonObject> getTemplateInfo(HashMap<String, Object> property) {
        return retrofitHelper.getTemplateInfo(property);
    }

    @Override
    public Call<JsonObject> getViewInfo(String timestamp, String signature, String requestId, HashMap<String, Object> property) {
        return retrofitHelper.getViewInfo(timestamp, signature, requestId, property);
    }

    @Override
    public Call<JsonObject> getApplicationInfo(String portalId, String applicationId) {
        return retrofitHelper.getApplicationInfo(portalId, applicationId);
    }

    @Override
    public Call<JsonObject> getListNotification(String portalId, List<String> catalogs,
                                                String destinationId, String lookupId,
                                                String lookupType, int page, int limit) {
        return retrofitHelper.getListNotification(portalId, catalogs, destinationId, lookupId,
                lookupType, page, limit);
    }

    @Override
    public Call<JsonObject> updateNotification(String portalId, List<String> messageId, int status,
                                               String destinationId, String lookupId,
                                               String lookupType) {
        return retrofitHelper.updateNotification(portalId, messageId, status, destinationId,
                lookupId, lookupType);
    }

    @Override
    public Call<JsonObject> markAllAsRead(String portalId, String customerId) {
        return retrofitHelper.markAllAsRead(portalId, customerId);
    }

    @Override
    public Call<JsonObject> getCountNotificationUnread(String portalId, String lookupId,
                                                       String lookupType,
                                                       String destinationId) {
        return retrofitHelper.getCountNotificationUnread(portalId, lookupId, lookupType,
                destinationId);
    }

    @Override
    public Call<JsonObject> getAllLabels(String portalId, String lookupId, String lookupType,
                                         String destinationId) {
        return retrofitHelper.getAllLabels(portalId, lookupId, lookupType, destinationId);
    }

    @Override
    public Call<JsonObject> getMessageDetail(String messageId, String portalId, String lookupId,
                                             String lookupType) {
        return retrofitHelper.getMessageDetail(messageId, portalId, lookupId, lookupType);
    }

    @Override
    public Call<JsonObject> getReaderSegment(String customerId) {
        return retrofitHelper.getReaderSegment(customerId);
    }

    @Override
    public void initGamification(String token, String env) {
        // Each call replaces the API with one built for the given token and environment.
        gamificationApi = RetrofitClientInstance.getGamificationInstance(token, env).create(GamificationApi.class);
    }

    @Override
    public Call<GamificationResponse<List<GamificationGame>>> getListGame() {
        if (gamificationApi != null) {
            return gamificationApi.getListGame();
        }
        // Returns null instead of throwing when gamification is not initialised, so callers must
        // check.
        return null;
    }

    @Override
    public Call<GamificationResponse<GamificationGame>> getGameDetail(String gameId) {
        if (gamificationApi != null) {
            return gamificationApi.getGameDetail(gameId);
        }
        return null;
    }

    @Override
    public Call<GamificationResponse<GamificationGame>> getGameByCode(String gameCode) {
        if (gamificationApi != null) {
            return gamificationApi.getGameByCode(gameCode);
        }
        return null;
    }

    private <T> Observable<T> retryOnHttpError(Single<T> tObservable) {
        // Turns the Single into an Observable so retryWhen can resubscribe, which sends the
        // request again.
        return retryOnHttpError(tObservable.toObservable());
    }

    private <T> Observable<T> retryOnHttpError(Observable<T> tObservable) {
        // Sets the default wait between retries to 60 seconds.
        return retryOnHttpError(60L, tObservable);
    }

    // Retries up to 3 times on repeatable HTTP errors, waiting the given number of seconds between attempts
    private <T> Observable<T> retryOnHttpError(final Long nextTimeInSeconds, final Observable<T> tObservable) {
        retryMap.put(tObservable.hashCode(), 0);

        // Each error goes through the flatMap below. A timer emission resubscribes after the
        // delay, and an error emission ends the stream with that throwable.
        return tObservable.retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(@io.reactivex.annotations.NonNull Observable<Throwable> throwableObservable) throws Exception {
                return throwableObservable.flatMap(new Function<Throwable, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                        // Only Retrofit HttpExceptions, which come from non-2xx responses, can be
                        // retried, and only for codes that codeToRepeat accepts. I/O failures fail
                        // at once.
                        boolean httpError = throwable instanceof HttpException && (codeToRepeat(((HttpException) throwable).code()));

                        // A missing entry counts as 3, so it never retries.
                        int retry = retryMap.get(tObservable.hashCode()) == null
                                ? 3
                                : retryMap.get(tObservable.hashCode());

                        // Example: a first 500 sees retry 0, stores 1 and waits 60s. After three
                        // 500s the count is 3, so the fourth error is emitted, for four attempts
                        // in all.
                        if (retry < 3 && httpError) {
                            retryMap.put(tObservable.hashCode(), retry + 1);
                            return Observable.timer(nextTimeInSeconds, TimeUnit.SECONDS);
                        }
                        return Observable.error(throwable);
                    }
                });
            }
        });
    }

    private Boolean codeToRepeat(int code) {
        // Example: 500, 302 and 405 return true; 200, 400, 401 and 404 return false.
        return (code != 200) && (code < 400 || code > 404);
    }
}

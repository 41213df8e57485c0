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
    ConcurrentHashMap<Integer, Integer> retryMap = new ConcurrentHashMap<>();
    private GamificationApi gamificationApi;

    FenvalorNetworkRepositoryImpl(String domain, String deliveryDomain, String token) {
        retrofitHelper = new RetrofitHelper(domain, deliveryDomain, token);
    }

    @Override
    public Observable<JsonObject> customEvent(String eventName, HashMap<String, Object> property) {
        return retryOnHttpError(retrofitHelper.customEvent(eventName, property));
    }

    @Override
    public void updateToken(String pushToken) {
        retrofitHelper.setToken(pushToken);
    }

    @Override
    public Single<JsonObject> identify(String fingerprintId, String field, String fingerprintData) {
        return retrofitHelper.identify(fingerprintId, field, fingerprintData);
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
    public Call<JsonObject> getViewInfo(String pushId, String contextId, String messageId, HashMap<String, Object> property) {
        return retrofitHelper.getViewInfo(pushId, contextId, messageId, property);
    }

    @Override
    public Call<JsonObject> getApplicationInfo(String portalId, String property) {
        return retrofitHelper.getApplicationInfo(portalId, property);
    }

    @Override
    public Call<JsonObject> getListNotification(String portalUrl, List<String> catalog,
                                                String field, String fingerprintData,
                                                String order, int page, int limit) {
        return retrofitHelper.getListNotification(portalUrl, catalog, field, fingerprintData,
                order, page, limit);
    }

    @Override
    public Call<JsonObject> updateNotification(String portalUrl, List<String> messages, int action,
                                               String field, String fingerprintData,
                                               String order) {
        return retrofitHelper.updateNotification(portalUrl, messages, action, field,
                fingerprintData, order);
    }

    @Override
    public Call<JsonObject> markAllAsRead(String portalUrl, String field) {
        return retrofitHelper.markAllAsRead(portalUrl, field);
    }

    @Override
    public Call<JsonObject> getCountNotificationUnread(String portalUrl, String field,
                                                       String fingerprintData,
                                                       String order) {
        return retrofitHelper.getCountNotificationUnread(portalUrl, field, fingerprintData,
                order);
    }

    @Override
    public Call<JsonObject> getAllLabels(String portalUrl, String field, String fingerprintData,
                                         String order) {
        return retrofitHelper.getAllLabels(portalUrl, field, fingerprintData, order);
    }

    @Override
    public Call<JsonObject> getMessageDetail(String messageId, String portalUrl, String field,
                                             String order) {
        return retrofitHelper.getMessageDetail(messageId, portalUrl, field, order);
    }

    @Override
    public Call<JsonObject> getReaderSegment(String customerId) {
        return retrofitHelper.getReaderSegment(customerId);
    }

    @Override
    public void initGamification(String token, String env) {
        gamificationApi = RetrofitClientInstance.getGamificationInstance(token, env).create(GamificationApi.class);
    }

    @Override
    public Call<GamificationResponse<List<GamificationGame>>> getListGame() {
        if (gamificationApi != null) {
            return gamificationApi.getListGame();
        }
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
        return retryOnHttpError(tObservable.toObservable());
    }

    private <T> Observable<T> retryOnHttpError(Observable<T> tObservable) {
        return retryOnHttpError(60L, tObservable);
    }

    // Retries up to 3 times on repeatable HTTP errors, waiting the given number of seconds between attempts
    private <T> Observable<T> retryOnHttpError(final Long nextTimeInSeconds, final Observable<T> tObservable) {
        retryMap.put(tObservable.hashCode(), 0);

        return tObservable.retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(@io.reactivex.annotations.NonNull Observable<Throwable> throwableObservable) throws Exception {
                return throwableObservable.flatMap(new Function<Throwable, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                        boolean httpError = throwable instanceof HttpException && (codeToRepeat(((HttpException) throwable).code()));

                        int retry = retryMap.get(tObservable.hashCode()) == null
                                ? 3
                                : retryMap.get(tObservable.hashCode());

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
        return (code != 200) && (code < 400 || code > 404);
    }
}

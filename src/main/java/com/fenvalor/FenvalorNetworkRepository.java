/*
 * Network layer the SDK calls for events, identification, application info, media templates, app
 * inbox, reader segment and gamification. The return type tells the caller how each request runs.
 * Observables and Singles send on subscription, and Calls are executed or enqueued by the caller.
 * updateToken and initGamification set state that later calls use instead of returning a request.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

/**
 * @hide
 */
public interface FenvalorNetworkRepository {

    Observable<JsonObject> customEvent(String eventName, HashMap<String, Object> property);

    Call<JsonObject> getApplicationInfo(String portalId, String applicationId);

    Single<JsonObject> identify(String token, String deviceId, String channel);

    /**
     * In the shown implementation this only passes the token to the shared RetrofitHelper.
     */
    void updateToken(String pushToken);

    Single<JsonObject> fireEvent(String portalId, String propsId, HashMap<String, Object> property);

    Call<JsonObject> getMediaJson(String portalId, String propsId, HashMap<String, Object> property);

    Call<JsonObject> getTemplateInfo(HashMap<String, Object> property);

    Call<JsonObject> getViewInfo(String timestamp, String signature, String requestId, HashMap<String, Object> property);

    Call<JsonObject> trackEventDelivery(String portalId, String propsId, HashMap<String, Object> property);

    Call<JsonObject> trackEvent(String portalId, String propsId, HashMap<String, Object> property);

    /**
     * page and limit are passed through to the helper together with the catalog list and the
     * lookup and destination ids.
     */
    Call<JsonObject> getListNotification(String portalId, List<String> catalogs,
                                         String destinationId, String lookupId,
                                         String lookupType, int page, int limit);

    Call<JsonObject> updateNotification(String portalId, List<String> messageId, int status,
                                        String destinationId, String lookupId,
                                        String lookupType);

    Call<JsonObject> markAllAsRead(String portalId, String customerId);

    Call<JsonObject> getCountNotificationUnread(String portalId, String lookupId, String lookupType,
                                                String destinationId);

    Call<JsonObject> getAllLabels(String portalId, String lookupId, String lookupType,
                                  String destinationId);

    Call<JsonObject> getMessageDetail(String messageId, String portalId, String lookupId,
                                      String lookupType);

    Call<JsonObject> getReaderSegment(String customerId);

    /*Gamification*/
    void initGamification(String token, String env);
    Call<GamificationResponse<List<GamificationGame>>> getListGame();
    Call<GamificationResponse<GamificationGame>> getGameDetail(String gameId);
    Call<GamificationResponse<GamificationGame>> getGameByCode(String gameCode);
}

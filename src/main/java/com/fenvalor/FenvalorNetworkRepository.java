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

    Call<JsonObject> getApplicationInfo(String portalId, String property);

    Single<JsonObject> identify(String fingerprintId, String field, String fingerprintData);

    void updateToken(String pushToken);

    Single<JsonObject> fireEvent(String portalId, String propsId, HashMap<String, Object> property);

    Call<JsonObject> getMediaJson(String portalId, String propsId, HashMap<String, Object> property);

    Call<JsonObject> getTemplateInfo(HashMap<String, Object> property);

    Call<JsonObject> getViewInfo(String pushId, String contextId, String messageId, HashMap<String, Object> property);

    Call<JsonObject> trackEventDelivery(String portalId, String propsId, HashMap<String, Object> property);

    Call<JsonObject> trackEvent(String portalId, String propsId, HashMap<String, Object> property);

    Call<JsonObject> getListNotification(String portalUrl, List<String> catalog,
                                         String field, String fingerprintData,
                                         String order, int page, int limit);

    Call<JsonObject> updateNotification(String portalUrl, List<String> messages, int action,
                                        String field, String fingerprintData,
                                        String order);

    Call<JsonObject> markAllAsRead(String portalUrl, String field);

    Call<JsonObject> getCountNotificationUnread(String portalUrl, String field, String fingerprintData,
                                                String order);

    Call<JsonObject> getAllLabels(String portalUrl, String field, String fingerprintData,
                                  String order);

    Call<JsonObject> getMessageDetail(String messageId, String portalUrl, String field,
                                      String order);

    Call<JsonObject> getReaderSegment(String customerId);

    /*Gamification*/
    void initGamification(String token, String env);
    Call<GamificationResponse<List<GamificationGame>>> getListGame();
    Call<GamificationResponse<GamificationGame>> getGameDetail(String gameId);
    Call<GamificationResponse<GamificationGame>> getGameByCode(String gameCode);
}

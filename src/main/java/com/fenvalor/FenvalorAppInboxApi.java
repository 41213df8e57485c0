/*
 * Retrofit endpoints for the app inbox: list messages, count unread, update, list labels, mark all
 * as read, and get a message's detail. Each takes a JSON body built from a map and returns an
 * unexecuted Call of raw JSON. Only getMessageDetail also puts an id in the path.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Interface from Retrofit
 * @hide
 */

interface FenvalorAppInboxApi {

    @POST("access/api/app-inbox/message/performance")
    Call<JsonObject> getListNotification(
            @Body HashMap<String, Object> property
    );

    @POST("access/api/app-inbox/message/count-unread")
    Call<JsonObject> getCountNotificationUnread(
            @Body HashMap<String, Object> property
    );

    /**
     * Update and mark-all-as-read use PUT; the others use POST, including reads that need a body.
     */
    @PUT("access/api/app-inbox/message")
    Call<JsonObject> updateNotification(
            @Body HashMap<String, Object> property
    );

    @POST("access/api/app-inbox/catalog/performance")
    Call<JsonObject> getListLabel(
            @Body HashMap<String, Object> property
    );

    @PUT("access/api/app-inbox/message/mark-all-as-read")
    Call<JsonObject> markAllAsRead(
            @Body HashMap<String, Object> property
    );

    @POST("access/api/app-inbox/message/{messageId}")
    Call<JsonObject> getMessageDetail(
            @Path("messageId") String messageId,
            @Body HashMap<String, Object> property
    );
}

/*
 * Retrofit endpoints for interaction delivery: tracking a delivery event, fetching media JSON, and
 * fetching media-template info and view info. Each returns an unexecuted Call of raw JSON, with a
 * map sent as the JSON body.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Interface from Retrofit
 * @hide
 */

interface FenvalorDeliveryApi {

    @POST("interaction/v2")
    Call<JsonObject> trackEventDelivery(
            @Query("portal_id") String portalId,
            @Query("prop_id") String propsId,
            @Body HashMap<String, Object> property
    );

    @POST("interaction/app")
    Call<JsonObject> getMediaJson(
            @Query("portal_id") String portalId,
            @Query("prop_id") String propsId,
            @Body HashMap<String, Object> property
    );

    @POST("interaction/media-template/info")
    Call<JsonObject> getTemplateInfo(
            @Body HashMap<String, Object> property
    );

    /**
     * View info also sends timestamp, signature and request id as the ts, sn and ri query
     * parameters; the caller supplies all three already built.
     */
    @POST("interaction/media-template/view-info")
    Call<JsonObject> getViewInfo(
            @Query("ts") String timestamp,
            @Query("sn") String signature,
            @Query("ri") String requestId,
            @Body HashMap<String, Object> property
    );
}

/*
 * Retrofit endpoints for user registration, user events, message events, application info and
 * identification. Most return RxJava Singles, which send the request on subscription;
 * getApplicationInfo returns a Call. The push token is the path key for user data and user events.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interface from Retrofit
 * @hide
 */

interface FenvalorApi {

    @PUT("users/{pushToken}/data")
    Single<JsonObject> registerUser(
            @Path("pushToken") String pushToken,
            @Body HashMap<String, Object> property
    );

    @POST("users/{pushToken}/event")
    Single<JsonObject> event(
            @Path("pushToken") String pushToken,
            @Body HashMap<String, Object> property
    );

    @POST("messages/events")
    Single<JsonObject> pushEvent(
            @Body HashMap<String, Object> property
    );

    /**
     * Retrofit adds portalId and appId to the fixed type=apppush query.
     */
    @GET("application?type=apppush")
    Call<JsonObject> getApplicationInfo(
            @Query("portalId") String portalId,
            @Query("appId") String appId
    );

    @POST("app/identify")
    Single<JsonObject> identify(
            @Body HashMap<String, Object> property
    );
}

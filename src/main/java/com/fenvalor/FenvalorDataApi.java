/*
 * Retrofit endpoints that post an event body, with portal and property ids as query parameters and
 * resp_type=json fixed. Both use the same URL; fireEvent returns an RxJava Single, while
 * trackEvent returns a Call for the caller to execute or enqueue.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Interface from Retrofit
 * @hide
 */

interface FenvalorDataApi {

    @POST("event?resp_type=json")
    Single<JsonObject> fireEvent(
            @Query("portal_id") String portalId,
            @Query("prop_id") String propsId,
            @Body HashMap<String, Object> property
    );

    @POST("event?resp_type=json")
    Call<JsonObject> trackEvent(
            @Query("portal_id") String portalId,
            @Query("prop_id") String propsId,
            @Body HashMap<String, Object> property
    );
}

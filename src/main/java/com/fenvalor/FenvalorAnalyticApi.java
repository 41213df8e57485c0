/*
 * Retrofit endpoint that fetches a customer's reader segment as raw JSON, with the customer id in
 * the path.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Interface from Retrofit
 * @hide
 */

interface FenvalorAnalyticApi {

    @GET("thestar/customer/{customerId}")
    Call<JsonObject> getReaderSegment(
            @Path("customerId") String customerId
    );
}

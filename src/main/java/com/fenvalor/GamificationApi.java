/*
 * Retrofit interface for the gamification game endpoints: listing all games, or fetching one game
 * by id or by code. Each method returns an unexecuted Call that wraps a GamificationResponse.
 */
package com.fenvalor;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface GamificationApi {
    @GET("api/gamification/games")
    Call<GamificationResponse<List<GamificationGame>>> getListGame();

    @GET("api/gamification/games/{id}")
    Call<GamificationResponse<GamificationGame>> getGameDetail(@Path("id") String id);

    @GET("api/gamification/games/code/{code}")
    Call<GamificationResponse<GamificationGame>> getGameByCode(@Path("code") String code);
}

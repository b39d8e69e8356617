package com.bralevex.app.webservice.poster;

import com.bralevex.app.webservice.BaseResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * apis for loading posters
 */
public interface PosterApi {

    /**
     * pull new posters
     *
     * @param currentTimeStamp timestamp to pull from
     */
    @GET("v1/poster/pull")
    Call<BaseResponse<PosterResponseValue>> getUserPosters(@Query("timestamp") long currentTimeStamp);


    /**
     * pull new posters for visitor
     *
     * @param currentTimeStamp timestamp to pull from
     */
    @GET("v1/poster/visitor/pull")
    Call<BaseResponse<PosterResponseValue>> getGuestPosters(@Query("timestamp") long currentTimeStamp);


    /**
     * load old posters
     *
     * @param earliestTimeStamp timestamp to load from
     */
    @GET("v1/poster/load")
    Call<BaseResponse<PosterResponseValue>> getMorePosters(@Query("timestamp") long earliestTimeStamp);
}

/*
 * Declares the Retrofit endpoints for the feed catalog. They cover paged pulls by category and
 * timestamp, adding and removing favorites, user and visitor home page sections, single item
 * lookup, and error reports. Each call returns a BaseResponse, typed with its payload where one
 * comes back.
 */
package com.bralevex.app.webservice.feed;

import com.bralevex.app.webservice.BaseResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Call;

import java.util.List;

public interface FeedApi {
    /**
     * Pull and load take the same category id and timestamp queries and return the same
     * FeedResponseValue page; only their paths differ.
     */
    @GET("v1/feed/pull")
    Call<BaseResponse<FeedResponseValue>> refreshFeeds(@Query("category") int category,
                                                   @Query("timestamp") long timestamp);

    @GET("v1/feed/load")
    Call<BaseResponse<FeedResponseValue>> loadMoreFeeds(@Query("category") int category,
                                                   @Query("timestamp") long timestamp);

    @POST("v1/feed/favorite/add")
    Call<BaseResponse> addFavorite(@Query("fid") long fid);

    @POST("v1/feed/favorite/remove")
    Call<BaseResponse> removeFavorite(@Query("fid") long fid);

    @GET("v1/feed/homepage")
    Call<BaseResponse<List<HomePageCategory>>> getUserHomePageCategories();

    @GET("v1/feed/favorite")
    Call<BaseResponse<List<Feed>>> getFavorites();

    @GET("v1/feed/info")
    Call<BaseResponse<Feed>> getFeed(@Query("fid") long fid);

    /**
     * Submit and update both send the whole FeedError as the request body instead of as query
     * parameters.
     */
    @POST("v1/feed/error/report")
    Call<BaseResponse> submitFeedError(@Body FeedError feedError);

    @POST("v1/feed/error/update/reason")
    Call<BaseResponse> updateFeedError(@Body FeedError feedError);

    @GET("v1/feed/error/get")
    Call<BaseResponse<FeedErrorResponseValue>> getFeedError(@Query("fid") long fid);

    @GET("v1/feed/visitor/homepage")
    Call<BaseResponse<List<HomePageCategory>>> getGuestHomePageCategories();
}

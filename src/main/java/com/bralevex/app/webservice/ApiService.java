package com.bralevex.app.webservice;

import com.bralevex.app.webservice.feed.FeedCategory;
import com.bralevex.app.webservice.feed.FeedParam;

import java.util.List;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The goods-collection calls of the admin and warehouse screens, reached through ApiClient.service().
 */
public interface ApiService {

    /** Feed categories with titles in the given language ("zh" or "en"). */
    @GET("v1/feed/categories")
    Call<BaseResponse<List<FeedCategory>>> categories(@Query("lang") String lang);

    /** One of the five photos of a goods code. */
    @POST("v1/collection/photo/upload")
    Call<BaseResponse> uploadPhoto(@Query("code") String code, @Query("index") int index, @Body RequestBody photo);

    /** The goods' facts, after its photos. */
    @POST("v1/collection/feed/upload")
    Call<BaseResponse> uploadFeed(@Query("token") String token, @Body FeedParam feed);
}

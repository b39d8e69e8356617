package com.bralevex.app.webservice.search;

import okhttp3.RequestBody;

import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.feed.Feed;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.List;

/**
 * Apis for searching paints
 */
public  interface SearchApi {

    /**
     * search similar paints with specified image
     *
     * @param server the image api server
     * @param image image request body
     * @return item list
     */
    @POST("v1/search/image")
    Call<BaseResponse<List<Feed>>> imageSearch(@Query("server") String server, @Body RequestBody image);

    /**
     * search paints by text
     *
     * @param query search words
     * @return item list
     */
    @GET("v1/search/text")
    Call<BaseResponse<List<Feed>>> searchByText(@Query("q") String query);

    /**
     * search paints by text with specified range
     *
     * @param query search words
     * @return item list
     */
    @POST("v1/search/text/range")
    Call<BaseResponse<List<Feed>>> searchInRange(@Query("q") String query, @Body RangeSearchBody range);

    /**
     * advanced search paints with given keywords
     *
     * @param title paint title
     * @param technique paint technique
     * @param composition paint composition
     * @return item list
     */
    @GET("v1/search/advanced/text")
    Call<BaseResponse<List<Feed>>> textSearch(@Query("title") String title, @Query(("technique")) String technique, @Query("composition")String composition);

    /**
     * advanced search paints with given keywords and with specified range
     *
     * @param title paint title
     * @param technique paint technique
     * @param composition paint composition
     * @return item list
     */
    @POST("v1/search/advanced/text/range")
    Call<BaseResponse<List<Feed>>> rangeTextSearch(@Query("title") String title, @Query(("technique")) String technique, @Query("composition")String composition, @Body RangeSearchBody range);


    /**
     * Posts to the collection path rather than a search path, with code as a query parameter; the
     * response carries no typed value.
     */
    @POST("v1/collection/image/upload")
    Call<BaseResponse> uploadImage(@Query("code") String code, @Body RequestBody image);
}

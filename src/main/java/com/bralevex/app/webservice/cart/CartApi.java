/*
 * Declares one Retrofit POST that sends an fid and a count as query parameters and returns a
 * BaseResponse with no typed payload.
 */
package com.bralevex.app.webservice.cart;

import com.bralevex.app.webservice.BaseResponse;

import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Call;

public interface CartApi {

    @POST("v1/cart/add")
    Call<BaseResponse> addToCart(@Query("fid") long fid, @Query("count") int count);
}

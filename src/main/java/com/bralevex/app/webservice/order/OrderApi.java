/*
 * Declares Retrofit endpoints for listing and fetching orders. It also declares cancel, confirm,
 * deliver and submit actions, each returning a BaseResponse with no typed payload.
 */
package com.bralevex.app.webservice.order;

import com.bralevex.app.webservice.BaseResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Call;

import java.util.List;

public interface OrderApi {

    @GET("v1/order/list")
    Call<BaseResponse<List<Order>>> getOrders();

    @GET("v1/order/info")
    Call<BaseResponse<Order>> getOrder(@Query("oid") long oid);

    @POST("v1/order/cancel")
    Call<BaseResponse> cancelOrder(@Query("oid") long oid);

    @POST("v1/order/confirm")
    Call<BaseResponse> confirmDelivery(@Query("oid") long oid);

    /**
     * The order id goes in the query string, while the logistics details go in the request body.
     */
    @POST("v1/order/deliver")
    Call<BaseResponse> deliverOrder(@Query("oid") long oid, @Body DeliverBody logistics);

    @POST("v1/order/submit")
    Call<BaseResponse> submitOrder(@Body OrderSubmitBody submitBody);
}

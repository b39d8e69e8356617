/*
 * Retrofit declarations of the order service's HTTP endpoints under v2/order/, each returning a
 * Call of BaseResponse. GET methods pass their arguments as query parameters, and POST methods
 * send one of this package's body objects. Request types such as CreateOrderBody, OrderIdBody and
 * OrderStepDesignatedTime go out, while types such as Order, OrderRequirement and
 * OrderStepDesignatedTimeInfo come back. Some calls share a path: processOrder and
 * processOrderStep both post to process_order, one with OrderIdBody and one with ProcessBodyId.
 * searchOrders and queryOrders both read fetch_order_list_v2, and queryOrders adds customerUid.
 */
package com.bralevex.app.webservice.order_v2;

import okhttp3.RequestBody;

import com.bralevex.app.order_v2.OrderUserRelation;
import com.bralevex.app.webservice.BaseResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface OrderApi {
    /**
     * 判断当前用户是否是管理员
     */
    @GET("v2/order/is_admin")
    Call<BaseResponse<Integer>> isOrderAdmin();

    /**
     * 上传附件
     */
    @POST("v2/order/upload_attachment")
    Call<BaseResponse<UploadAttachmentValue>> uploadAttachment(@Body RequestBody file);

    /**
     * 更新订单关联用户
     */
    @POST("v2/order/update_order_user_relation")
    Call<BaseResponse> submitRelation(@Body OrderUserRelation orderUserRelation);

    /**
     * 客户端创建订单
     */
    @POST("v2/order/create_v2")
    Call<BaseResponse<CreateOrderValue>> createOrderV2(@Body CreateOrderBody createOrderBody);

    /**
     * 取消/删除订单
     */
    @POST("v2/order/delete_order")
    Call<BaseResponse> deleteOrder(@Body DeleteOrderBody deleteOrderBody);

    /**
     * 修改订单交货时间
     */
    @POST("v2/order/update_order_designated_time")
    Call<BaseResponse> updateDesignatedTime(@Body OrderDesignatedTimeBody
                                                         orderDesignatedTimeBody);

    /**
     * 获取订单赋能列表
     */
    @POST("v2/order/process_order")
    Call<BaseResponse<List<OrderPermission>>> processOrder(@Body OrderIdBody orderIdBody);

    /**
     * 修改订单赋能
     */
    @POST("v2/order/update_order_step_permissions")
    Call<BaseResponse> updateOrderPermission(@Body OrderPermission orderPermission);

    /**
     * 修改订单需求
     */
    @POST("v2/order/update_order_production_requirement")
    Call<BaseResponse> submitOrderRequirement(@Body OrderRequirement orderRequirement);

    /**
     * 修改订单各步骤的计划时间
     */
    @POST("v2/order/update_order_step_designated_time")
    Call<BaseResponse> updateStepDesignatedTime(@Body OrderStepDesignatedTime orderStepDesignatedTime);

    /**
     * 按所选步骤获取订单赋能列表
     */
    @POST("v2/order/process_order")
    Call<BaseResponse<List<OrderPermission>>> processOrderStep(@Body ProcessBodyId processBodyId);

    /**
     * 提交订单附件
     */
    @POST("v2/order/submit_order_attachment")
    Call<BaseResponse<OrderAttachment>> submitOrderAttachment(@Body SubmitOrderAttachmentBody submitOrderAttachmentBody);

    /**
     * 提交订单步骤附件
     */
    @POST("v2/order/submit_order_step_attachment")
    Call<BaseResponse<OrderStepAttachment>> submitOrderStepAttachment(@Body SubmitOrderStepAttachmentBody submitOrderStepAttachmentBody);

    /**
     * 绑定servants和客户
     */
    @POST("v2/order/update_customer_servants")
    Call<BaseResponse> updateCustomerServants(@Body UpdateCustomerServantsBody updateCustomerServantsBody);

    /**
     * 修改订单颜色
     */
    @POST("v2/order/update_order_color")
    Call<BaseResponse> updateOrderColor(@Body UpdateOrderColorBody updateOrderColorBody);

    /**
     * 修改订单商品
     */
    @POST("v2/order/update_order_goods")
    Call<BaseResponse> updateOrderGoods(@Body UpdateOrderGoodsBody updateOrderGoodsBody);

    /**
     * 判断当前用户是否有销售权限
     */
    @GET("v2/order/check_sales_permission")
    Call<BaseResponse<Integer>> fetchFirstTwoStepsPermission();

    /**
     * 获取订单用户列表
     */
    @GET("v2/order/fetch_order_user_list")
    Call<BaseResponse<List<UserOrderByTimestamp>>> getUserOrders(@Query("status") int status, @Query("pageNo") int pageNo, @Query("pageSize") int pageSize);

    /**
     * 获取当前用户的订单列表
     */
    @GET("v2/order/fetch_order_list")
    Call<BaseResponse<List<Order>>> getOrders(@Query("status") int status, @Query("pageNo") int pageNo, @Query("pageSize") int pageSize);

    /**
     * 获取当前用户的订单列表，带搜索条件
     */
    @GET("v2/order/fetch_order_list_v2")
    Call<BaseResponse<List<Order>>> searchOrders(@Query("status") int status,
                                                     @Query("pageNo") int pageNo,
                                                     @Query("pageSize") int pageSize,
                                                     @Query("creatorName") String creatorName,
                                                     @Query("email") String creatorEmail,
                                                     @Query("goodsCode") String goodsCode);

    /**
     * 管理员获取订单列表，带搜索条件
     */
    @GET("v2/order/admin_fetch_order_list_v2")
    Call<BaseResponse<List<Order>>> searchAdminOrders(@Query("status") int status,
                                                          @Query("pageNo") int pageNo,
                                                          @Query("pageSize") int pageSize,
                                                          @Query("creatorName") String creatorName,
                                                          @Query("email") String creatorEmail,
                                                          @Query("goodsCode") String goodsCode);

    /**
     * 获取指定客户的订单列表，带搜索条件
     */
    @GET("v2/order/fetch_order_list_v2")
    Call<BaseResponse<List<Order>>> queryOrders(@Query("customerUid") long customerUid,
                                                               @Query("status") int status,
                                                               @Query("pageNo") int pageNo,
                                                               @Query("pageSize") int pageSize,
                                                               @Query("creatorName") String creatorName,
                                                               @Query("email") String creatorEmail,
                                                               @Query("goodsCode") String goodsCode);

    /**
     * 获取订单详细信息
     */
    @GET("v2/order/fetch_order_info")
    Call<BaseResponse<Order>> getOrder(@Query("orderId") long orderId);

    /**
     * 获取订单步骤附件
     *
     * @param orderStep 步骤ID
     */
    @GET("v2/order/fetch_order_step_attachment")
    Call<BaseResponse<List<OrderStepAttachment>>> getOrderStepAttachments(@Query("orderId") long orderId, @Query("stepId") int orderStep);

    /**
     * 获取订单附件
     */
    @GET("v2/order/fetch_order_attachment")
    Call<BaseResponse<List<OrderAttachment>>> getOrderAttachments(@Query("orderId") long orderId);

    /**
     * 获取订单权限
     */
    @GET("v2/order/fetch_order_step_permissions")
    Call<BaseResponse<Permissions>> getPermissions(@Query("userId") long userId, @Query("orderType") int orderType);

    /**
     * 创建补发单
     */
    @POST("v2/order/create_rework_order")
    Call<BaseResponse<CreateOrderValue>> createReworkOrder(@Body CreateOrderBody createOrderBody);

    /**
     * Release订单
     */
    @POST("v2/order/release_order")
    Call<BaseResponse> releaseOrder(@Body OrderIdBody orderIdBody);

    /**
     * 获取订单所有步骤的计划时间和开始时间
     *
     * @param orderId 订单ID
     * @return 返回步骤信息
     */
    @GET("v2/order/fetch_order_step_infos")
    Call<BaseResponse<OrderStepDesignatedTimeInfo>> getOrderStepDesignatedTimeInfo(@Query("orderId") long orderId);

    /**
     * Hold订单
     */
    @POST("v2/order/hold_order")
    Call<BaseResponse> restoreOrder(@Body OrderIdBody orderIdBody);

    /**
     * 创建订单
     */
    @POST("v2/order/create")
    Call<BaseResponse<CreateOrderValue>> createOrder(@Body CreateOrderBody createOrderBody);

    /**
     * 获取订单产品需求
     */
    @GET("v2/order/fetch_order_production_requirement")
    Call<BaseResponse<OrderRequirement>> getOrderRequirement(@Query("orderId") long orderId);

    /**
     * 复制订单
     */
    @POST("v2/order/copy_order")
    Call<BaseResponse<OrderIdBody>> duplicateOrder(@Body OrderIdBody orderIdBody);

    /**
     * 获取订单产品需求列表
     */
    @GET("v2/order/fetch_order_production_requirement_list")
    Call<BaseResponse<List<OrderRequirement>>> getOrderRequirementHistory(@Query("orderId") long orderId);

    /**
     * 完成订单
     */
    @POST("v2/order/finish_order")
    Call<BaseResponse> completeOrder(@Body OrderIdBody orderIdBody);

    /**
     * 根据上级uid查找下级uid
     *
     * @param uid 上级uid
     * @return 下级uid列表
     */
    @GET("v2/order/fetch_order_user_inferior_list")
    Call<BaseResponse<List<Long>>> getInferiorUids(@Query("superiorUid") long uid);

    /**
     * 查看客户绑定的servants
     *
     * @param uid 客户uid
     * @return servants uid列表
     */
    @GET("v2/order/fetch_customer_servants")
    Call<BaseResponse<List<Long>>> fetchCustomerServants(@Query("customerUid") long uid);
}

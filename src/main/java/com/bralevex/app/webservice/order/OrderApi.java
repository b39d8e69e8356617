package com.bralevex.app.webservice.order;

import com.bralevex.app.webservice.BaseResponse;

import d.a.a_2;
import d.a.f;
import d.a.o;
import d.a.t;
import converter.b_2;

import java.util.List;

public interface OrderApi {

    @f(a = "v1/order/list")
    b_2<BaseResponse<List<Order>>> listOrders();

    @f(a = "v1/order/info")
    b_2<BaseResponse<Order>> getOrder(@t(a = "oid") long oid);

    /**
     * cancelOrder and confirmOrder take only the order id. deliverOrder also takes a DeliverBody
     * with logistics name, number and price.
     */
    @o(a = "v1/order/cancel")
    b_2<BaseResponse> cancelOrder(@t(a = "oid") long oid);

    @o(a = "v1/order/confirm")
    b_2<BaseResponse> confirmOrder(@t(a = "oid") long oid);

    @o(a = "v1/order/deliver")
    b_2<BaseResponse> deliverOrder(@t(a = "oid") long oid, @a_2 DeliverBody logistics);

    @o(a = "v1/order/submit")
    b_2<BaseResponse> submitOrder(@a_2 OrderSubmitBody submitBody);
}

package com.bralevex.app.webservice.cart;

import com.bralevex.app.webservice.BaseResponse;

import d.a.o;
import d.a.t;
import converter.b_2;

public interface CartApi {

    /**
     * fid is a long, like the fid fields of CartItem and Feed.
     */
    @o(a = "v1/cart/add")
    b_2<BaseResponse> addToCart(@t(a = "fid") long fid, @t(a = "count") int count);
}

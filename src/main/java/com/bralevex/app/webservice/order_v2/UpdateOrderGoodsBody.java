/*
 * Body for updateOrderGoods, which names the new goods either by id or by code.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

@Keep
public class UpdateOrderGoodsBody {
    public long orderId;
    public long goodsId;
    public String goodsCode;

    public UpdateOrderGoodsBody() {

    }

    /**
     * Leaves goodsCode null, so only goodsId carries the choice.
     */
    public UpdateOrderGoodsBody(long orderId, long goodsId) {
        this.orderId = orderId;
        this.goodsId = goodsId;
    }

    /**
     * Leaves goodsId at 0, so only goodsCode carries the choice.
     */
    public UpdateOrderGoodsBody(long orderId, String goodsCode) {
        this.orderId = orderId;
        this.goodsCode = goodsCode;
    }
}

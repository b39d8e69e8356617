/*
 * Body for updateOrderColor, carrying the new orderColor for one order.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

@Keep
public class UpdateOrderColorBody {
    public long orderId;
    public String orderColor;

    public UpdateOrderColorBody() {

    }

    /**
     * Fills both fields. The no-argument constructor leaves orderColor null.
     */
    public UpdateOrderColorBody(long orderId, String orderColor) {
        this.orderId = orderId;
        this.orderColor = orderColor;
    }
}

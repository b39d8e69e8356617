/*
 * Body carrying only an order id. DeleteOrderBody extends it, and several OrderApi calls post it
 * directly.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

@Keep
public class OrderIdBody {
    public long orderId;

    public OrderIdBody() {

    }

    public OrderIdBody(long orderId) {
        this.orderId = orderId;
    }
}

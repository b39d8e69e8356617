/*
 * Body for updateDesignatedTime, pairing an order id with its new delivery time.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

@Keep
public class OrderDesignatedTimeBody {
    public long orderId;
    public long designatedTime;

    public OrderDesignatedTimeBody() {

    }

    /**
     * Fills both fields in one step for callers that build the request inline.
     */
    public OrderDesignatedTimeBody(long orderId, long designatedTime) {
        this.orderId = orderId;
        this.designatedTime = designatedTime;
    }
}

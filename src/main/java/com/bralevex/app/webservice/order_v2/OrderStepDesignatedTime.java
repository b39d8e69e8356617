/*
 * Body for updateStepDesignatedTime: an order id with planned times for steps 0 to 8.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

@Keep
public class OrderStepDesignatedTime {
    public long orderId;
    public DesignatedTimes designatedTimes;
}

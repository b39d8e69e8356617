/*
 * Value returned by the three order-creation calls, holding the new order's id.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

@Keep
public class CreateOrderValue {
    public long orderId;
}

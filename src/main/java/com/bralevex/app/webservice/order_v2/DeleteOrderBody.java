/*
 * Body for deleteOrder: the inherited orderId plus a cancellation reason.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

@Keep
public class DeleteOrderBody extends OrderIdBody {
    // 当前订单被取消的原因
    public String cancelReason;
}

/*
 * Entry returned by getUserOrders: a customer's AccountInfo with one timestamp.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

import com.bralevex.app.webservice.user.AccountInfo;

@Keep
public class UserOrderByTimestamp {
    public AccountInfo customerInfo;
    public long timestamp;
}

/*
 * One user's step permissions for an order type, posted or listed by OrderApi.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

@Keep
public class OrderPermission {
    public long userId;
    public Permissions permissions;
    public int orderType;
}

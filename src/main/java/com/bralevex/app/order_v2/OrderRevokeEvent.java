/*
 * Wraps the order that a long-pressed row posts when its release is positive.
 */
package com.bralevex.app.order_v2;

import com.bralevex.app.webservice.order_v2.Order;

public class OrderRevokeEvent {

    public Order order;

    public OrderRevokeEvent(Order order) {
        this.order = order;
    }
}

/*
 * Wraps the order that a long-pressed, unreleased row posts for deletion.
 */
package com.bralevex.app.order_v2;

import com.bralevex.app.webservice.order_v2.Order;

public class OrderDeleteEvent {

    Order order;

    public OrderDeleteEvent(Order order) {
        this.order = order;
    }
}

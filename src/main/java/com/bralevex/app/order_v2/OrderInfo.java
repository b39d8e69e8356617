/*
 * Wraps one Order given at construction and exposes it through a single getter.
 */
package com.bralevex.app.order_v2;

import com.bralevex.app.webservice.order_v2.Order;

public class OrderInfo {

    private Order order;

    public OrderInfo(final Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}

/*
 * Holds a single Order passed in at construction and returns it unchanged.
 */
package com.bralevex.app.order_v2;

import com.bralevex.app.webservice.order_v2.Order;

public class OrderBean {
    private Order order;

    public OrderBean(final Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}

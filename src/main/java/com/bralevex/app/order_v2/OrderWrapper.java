/*
 * Holds a single Order so it can be passed around as one object.
 */
package com.bralevex.app.order_v2;

import com.bralevex.app.webservice.order_v2.Order;

public class OrderWrapper {
	private Order order;

	public OrderWrapper(Order order) {
		this.order = order;
	}

	public Order getOrder() {
		return order;
	}
}

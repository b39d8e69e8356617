/*
 * Carries the uid of a customer picked from a list across the event bus.
 */
package com.bralevex.app.order_v2;

public class CustomerSelectedEvent {
	public long customerUid;

	public CustomerSelectedEvent(long customerUid) {
		this.customerUid = customerUid;
	}
}

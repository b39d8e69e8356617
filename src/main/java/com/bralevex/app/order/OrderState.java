/*
 * Gives each order state the integer code that OrderListAdapter compares against an order's state.
 */
package com.bralevex.app.order;

public enum OrderState {
    SUBMITTED(0),
    DELIVERED(1),
    COMPLETED(2),
    CANCELLED(3);

    private int value;

    OrderState(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}

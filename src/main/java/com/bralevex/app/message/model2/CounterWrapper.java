/*
 * Boxes one int in a public field that any holder may change.
 */
package com.bralevex.app.message.model2;

public class CounterWrapper {

    public int count;

    public CounterWrapper(int count) {
        this.count = count;
    }
}

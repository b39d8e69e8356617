/*
 * Wraps one mutable int, so all holders of the reference share changes.
 */
package com.bralevex.app.homepage;

public class IntValueHolder {

    public int value;

    public IntValueHolder(int value) {
        this.value = value;
    }
}

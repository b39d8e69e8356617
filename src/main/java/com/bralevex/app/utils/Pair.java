package com.bralevex.app.utils;

/**
 * A mutable pair: both fields are public and may be set after construction.
 */
public class Pair<F, S> {

    public F first;
    public S second;

    public Pair() {
    }

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}

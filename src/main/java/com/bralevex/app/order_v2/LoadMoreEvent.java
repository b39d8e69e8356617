/*
 * Carries the page position whose list needs its next page loaded.
 */
package com.bralevex.app.order_v2;

public class LoadMoreEvent {

    public int position;

    public LoadMoreEvent(int position) {
        this.position = position;
    }
}

/*
 * Carries the pager position whose search bar header was tapped.
 */
package com.bralevex.app.order_v2;

public class SearchClickEvent {

    public int position;

    public SearchClickEvent(int position) {
        this.position = position;
    }
}

/*
 * Request body for submitting an order: an aid plus a list of id and count pairs built up through
 * addOrderItem.
 */
package com.bralevex.app.webservice.order;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class OrderSubmitBody {
    public long aid;
    public List<OrderItem> goods;

    public OrderSubmitBody() {
    }

    public OrderSubmitBody(long aid) {
        this.aid = aid;
        this.goods = new ArrayList<>();
    }

    /**
     * Requires goods to exist, and only the aid constructor creates it; the empty constructor
     * leaves goods null.
     */
    public void addOrderItem(long id, int count) {
        this.goods.add(new OrderItem(id, count));
    }

    @Keep
    public static class OrderItem {
        public long id;
        public int count;

        public OrderItem() {
        }

        public OrderItem(long id, int count) {
            this.id = id;
            this.count = count;
        }
    }
}

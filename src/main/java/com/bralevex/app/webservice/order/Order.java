/*
 * Order record returned by OrderApi. It holds the price, the ids sid and aid, the buyer account,
 * logistics details, int state codes, the order time and its Goods list.
 */
package com.bralevex.app.webservice.order;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class Order {
    public long oid;
    public float price;
    public int sid;
    public int aid;
    public String buyerAccount;
    public String logisticsName;
    public String logisticsNo;
    public float logisticsPrice;
    public int logisticsState;
    public int state;
    public long orderTime;

    public List<Goods> goods;
}

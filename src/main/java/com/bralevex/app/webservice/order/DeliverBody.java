/*
 * Request body for OrderApi.deliverOrder with a logistics name, number and price. The
 * three-argument constructor sets all of them, while the empty one leaves the strings null and the
 * price 0.
 */
package com.bralevex.app.webservice.order;

import android.support.annotation.Keep;

@Keep
public class DeliverBody {
    public String logisticsName;
    public String logisticsNo;
    public float logisticsPrice;

    public DeliverBody() {
    }

    public DeliverBody(String logisticsName, String logisticsNo, float logisticsPrice) {
        this.logisticsName = logisticsName;
        this.logisticsNo = logisticsNo;
        this.logisticsPrice = logisticsPrice;
    }
}

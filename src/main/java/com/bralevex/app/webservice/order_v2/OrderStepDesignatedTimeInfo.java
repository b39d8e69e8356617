/*
 * Response of getOrderStepDesignatedTimeInfo, holding the start time, planned time and users of
 * each step. It converts into the update body so its planned times can be posted back through
 * updateStepDesignatedTime.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

@Keep
public class OrderStepDesignatedTimeInfo {
    public long orderId;
    public DesignatedTimesInfo stepInfos;

    /**
     * Copies only the designatedTime of steps 0 to 8 into a new DesignatedTimes, dropping
     * startTime and users. orderId is not copied and stays 0 in the result.
     */
    public OrderStepDesignatedTime getOrderStepDesignatedTime() {
        OrderStepDesignatedTime orderStepDesignatedTime = new OrderStepDesignatedTime();
        orderStepDesignatedTime.designatedTimes = new DesignatedTimes();
        // With no step infos, every planned time stays 0, but designatedTimes is still non-null.
        if (stepInfos == null) {
            return orderStepDesignatedTime;
        }
        // Each stepN must be non-null. DesignatedTimesInfo initialises them, but a step set to
        // null throws NullPointerException here.
        orderStepDesignatedTime.designatedTimes.step0 = stepInfos.step0.designatedTime;
        orderStepDesignatedTime.designatedTimes.step1 = stepInfos.step1.designatedTime;
        orderStepDesignatedTime.designatedTimes.step2 = stepInfos.step2.designatedTime;
        orderStepDesignatedTime.designatedTimes.step3 = stepInfos.step3.designatedTime;
        orderStepDesignatedTime.designatedTimes.step4 = stepInfos.step4.designatedTime;
        orderStepDesignatedTime.designatedTimes.step5 = stepInfos.step5.designatedTime;
        orderStepDesignatedTime.designatedTimes.step6 = stepInfos.step6.designatedTime;
        orderStepDesignatedTime.designatedTimes.step7 = stepInfos.step7.designatedTime;
        orderStepDesignatedTime.designatedTimes.step8 = stepInfos.step8.designatedTime;
        return orderStepDesignatedTime;
    }
}

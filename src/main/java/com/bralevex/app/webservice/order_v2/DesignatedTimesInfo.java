/*
 * Per-step timing returned inside OrderStepDesignatedTimeInfo, with one OrderStepTime for each of
 * steps 0 to 8.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

/**
 * Every step field starts as an empty OrderStepTime, so getOrderStepDesignatedTime can read
 * designatedTime without null checks unless a step is later set to null.
 */
@Keep
public class DesignatedTimesInfo {
    // 0信息录入
    public OrderStepTime step0 = new OrderStepTime();
    // 1设计step
    public OrderStepTime step1 = new OrderStepTime();
    // 2生产step
    public OrderStepTime step2 = new OrderStepTime();
    // 3染整step
    public OrderStepTime step3 = new OrderStepTime();
    // 4质检step
    public OrderStepTime step4 = new OrderStepTime();
    // 5包装step
    public OrderStepTime step5 = new OrderStepTime();
    // 6发货step
    public OrderStepTime step6 = new OrderStepTime();
    // 7上色step
    public OrderStepTime step7 = new OrderStepTime();
    // 8 设计开模step
    public OrderStepTime step8 = new OrderStepTime();
}

package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

/**
 * Body for processOrderWithStep; it sends the same orderId as processOrder, plus selectStep.
 */
@Keep
public class ProcessBodyId {
    public long orderId;
    /** 0：信息录入 1：设计制版 2生产安排 3染整 4质检 5包装 6交货 7上色 */
    public int selectStep;
}

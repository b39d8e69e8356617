package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

/**
 * Planned time for each of the nine steps, 0 to 8. It is filled from OrderStepDesignatedTimeInfo.
 */
@Keep
public class DesignatedTimes {
    // 0信息录入step
    public long step0;
    // 1设计step
    public long step1;
    // 2生产step
    public long step2;
    // 3染整step
    public long step3;
    // 4质检step
    public long step4;
    // 5包装step
    public long step5;
    // 6发货step
    public long step6;
    // 7上色step
    public long step7;
    // 8设计开模step
    public long step8;
}

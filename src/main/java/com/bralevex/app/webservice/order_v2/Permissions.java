package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

/**
 * Covers steps 0 to 7 only; DesignatedTimes also has step8.
 */
@Keep
public class Permissions {
    // 信息录入
    public int step0;
    // 打板制版
    public int step1;
    // 生产
    public int step2;
    // 染整
    public int step3;
    // 质检
    public int step4;
    // 包装
    public int step5;
    // 发货
    public int step6;
    // 上色
    public int step7;
}

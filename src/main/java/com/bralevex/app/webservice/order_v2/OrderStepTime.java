/*
 * Timing of one order step: its actual start, its planned time and the users attached to it.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

import com.bralevex.app.webservice.user.AccountInfo;

@Keep
public class OrderStepTime {
    public long startTime;
    public long designatedTime;
    public AccountInfo[] users;
}

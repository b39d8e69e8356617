/*
 * One entry of OutboundPackageBody.packages, giving a package id and an amount; the two-argument
 * constructor sets both, and the default one leaves them 0.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

/**
 * OutboundPackageInfo
 */
@Keep
public class OutboundPackageInfo {

    public long packageId;

    public int amount;

    public OutboundPackageInfo() {
        // default constructor
    }

    public OutboundPackageInfo(long mPackageId, int mAmount) {
        packageId = mPackageId;
        amount = mAmount;
    }
}

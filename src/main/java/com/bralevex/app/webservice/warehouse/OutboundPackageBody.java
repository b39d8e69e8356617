/*
 * Request body for outbound_packages: one salesman and order id plus OutboundPackageInfo entries
 * listing package ids and amounts.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

import java.util.List;

/**
 * OutboundPackageBody
 */
@Keep
public class OutboundPackageBody {

    public long salesmanUid;

    public long orderId;

    public List<OutboundPackageInfo> packages;
}

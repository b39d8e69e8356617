/*
 * Request body for inbound_package, pairing a package id with a warehouse item url.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

/**
 * InboundPackageBody
 */
@Keep
public class InboundPackageBody {

    public long packageId;

    public String warehouseItemUrl;
}

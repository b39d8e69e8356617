/*
 * Reply of createPackage, carrying the id assigned to the new package.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

/**
 * PackageIdValue
 */
@Keep
public class PackageIdValue {

    public long packageId;
}

/*
 * Body for update_package: every CreatePackageBody field plus the packageId to change.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

/**
 * UpdatePackageBody
 */
@Keep
public class UpdatePackageBody extends CreatePackageBody {

    public long packageId;
}

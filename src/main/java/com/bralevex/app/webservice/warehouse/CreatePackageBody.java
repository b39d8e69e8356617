/*
 * Request body for create_package, whose reply carries the new id in PackageIdValue;
 * UpdatePackageBody extends it with packageId.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

/**
 * CreatePackageBody
 */
@Keep
public class CreatePackageBody {

    public String packageGoodsCode;

    public int packageGoodsAmount;

    public String packageGoodsAttr;

    public String packageGoodsUnit;

    public int packageGoodsPackageType;

    public long packageGoodsQcUid;
}

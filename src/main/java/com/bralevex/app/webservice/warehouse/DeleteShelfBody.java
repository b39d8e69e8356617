/*
 * Request body for remove_shelf; the no-argument constructor leaves warehouseUrl null and
 * warehouseItemType 0 until the fields are set.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

/**
 * DeleteShelfBody
 */
@Keep
public class DeleteShelfBody {

    public String warehouseUrl;

    public int warehouseItemType;

    public DeleteShelfBody() {}

    public DeleteShelfBody(String mUrl, int mType) {
        warehouseUrl = mUrl;
        warehouseItemType = mType;
    }
}

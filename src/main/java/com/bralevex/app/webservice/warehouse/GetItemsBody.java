/*
 * Request body for get_items, naming a warehouse item by url and type; the two-argument
 * constructor fills both fields at once.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

/**
 * GetItemsBody
 */
@Keep
public class GetItemsBody {

    public String warehouseUrl;

    public int warehouseItemType;

    public GetItemsBody() {}

    public GetItemsBody(String mUrl, int mType) {
        warehouseUrl = mUrl;
        warehouseItemType = mType;
    }
}

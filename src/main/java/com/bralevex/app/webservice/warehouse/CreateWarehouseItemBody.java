/*
 * Request body posted by createWarehouseItem; the server answers with a CreateWarehouseItemValue
 * holding url and unit_urls.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

/**
 * CreateWarehouseItemBody
 */
@Keep
public class CreateWarehouseItemBody {

    public String warehouseItemAddress;

    public String warehouseItemName;

    public int warehouseItemType;

    public int warehouseShelfUnitCount;

    public String warehouseUrl;
}

/*
 * Body for update_warehouse_item, naming the item by url and giving its new name, address and
 * type.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

/**
 * UpdateWarehouseItemBody
 */
@Keep
public class UpdateWarehouseItemBody {

    public String warehouseItemUrl;

    public String warehouseItemName;

    public String warehouseItemAddress;

    public int warehouseItemType;

}

/*
 * Body for update_shelf, combining the shelf fields of CreateWarehouseItemBody with the
 * warehouseUnit fields also found on WarehouseItem; the reply is UpdateShelfValue.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

/**
 * UpdateShelfBody
 */
@Keep
public class UpdateShelfBody {

    public String warehouseItemAddress;

    public String warehouseItemName;

    public int warehouseItemType;

    public int warehouseShelfUnitCount;

    public String warehouseUrl;

    public String warehouseUnitGoodsCode;

    public String warehouseUnitGoodsInfo;

    public String warehouseUnitPackageType;

    public int warehouseUnitStatus;
}

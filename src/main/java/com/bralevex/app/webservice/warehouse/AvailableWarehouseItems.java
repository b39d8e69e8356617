/*
 * Response payload of getAvailableShelves and getAvailableUnits in WarehouseApi, holding two lists
 * of WarehouseItem.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

import java.util.List;

/**
 * AvailableWarehouseItems
 */
@Keep
public class AvailableWarehouseItems {

    public List<WarehouseItem> similar;

    public List<WarehouseItem> empty;
}

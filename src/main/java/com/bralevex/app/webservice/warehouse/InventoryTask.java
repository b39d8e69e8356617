/*
 * Plain field holder for one inventory task record, kept intact from code shrinking by @Keep.
 */
package com.bralevex.app.webservice.warehouse;

import androidx.annotation.Keep;

@Keep
public class InventoryTask {
    public long inventoryTaskId;
    public long operationTime;
    public long operatorUid;
    public String warehouseItemUrl;
    public int finish;
}

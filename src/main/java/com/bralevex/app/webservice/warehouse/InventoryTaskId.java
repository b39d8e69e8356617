/*
 * Holds one inventory task id, with an empty constructor and one that sets the id.
 */
package com.bralevex.app.webservice.warehouse;

import androidx.annotation.Keep;

@Keep
public class InventoryTaskId {
    public long inventoryTaskId;

    public InventoryTaskId() {
    }

    public InventoryTaskId(long inventoryTaskId) {
        this.inventoryTaskId = inventoryTaskId;
    }
}

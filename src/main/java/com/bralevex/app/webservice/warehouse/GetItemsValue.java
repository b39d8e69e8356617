/*
 * Reply of getItems: a type code, a count, and the WarehouseItem entries themselves.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

import java.util.List;

/**
 * GetItemsValue
 */
@Keep
public class GetItemsValue {

    public int type;

    public int count;

    public List<WarehouseItem> items;
}

/*
 * Reply of getShelves, giving a count and the shelf entries as WarehouseItem objects.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

import java.util.List;

/**
 * GetShelvesValue
 */
@Keep
public class GetShelvesValue {

    public int count;

    public List<WarehouseItem> shelfs;
}

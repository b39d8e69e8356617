/*
 * Request body pairing a warehouse item URL with a list of uids.
 */
package com.bralevex.app.webservice.warehouse;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class UpdateWarehouseResponsibilityBody {
    public String warehouseItemUrl;
    public List<Long> uids;
}

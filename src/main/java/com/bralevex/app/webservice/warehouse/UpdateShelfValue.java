/*
 * Reply of updateShelf, with the same url and unit_urls shape as CreateWarehouseItemValue.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

import java.util.List;

/**
 * UpdateShelfValue
 */
@Keep
public class UpdateShelfValue {

    public String url;

    public List<String> unit_urls;
}

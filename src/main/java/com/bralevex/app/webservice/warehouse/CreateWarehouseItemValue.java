/*
 * Reply payload of createWarehouseItem, carrying one url string and a list of unit_urls.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

import java.util.List;

/**
 * CreateWarehouseItemValue
 */
@Keep
public class CreateWarehouseItemValue {

    public String url;

    public List<String> unit_urls;
}

/*
 * One searchGoodsByUnit result: a unit and its package, read by Gson from the JSON key package,
 * which is a reserved Java word and cannot be a field name.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * SearchGoodsByUnitValue
 */
@Keep
public class SearchGoodsByUnitValue {

    public WarehouseItem unit;

    @SerializedName(value = "package")
    public PackageItem packageItem;
}

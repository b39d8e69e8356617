/*
 * Levels of the warehouse hierarchy, each bound to the int code used by the server and by
 * WarehouseItemUrl.
 */
package com.bralevex.app.webservice.warehouse;

import android.support.annotation.Keep;

/**
 * WarehouseItemType
 */
@Keep
public enum WarehouseItemType {
    SYSTEM(0),
    DISTRICT(1),
    HOUSE(2),
    GROUP(3),
    SHELF(4),
    UNIT(5);

    private int mValue;

    WarehouseItemType(int mValue) {
        this.mValue = mValue;
    }

    public int value() {
        return mValue;
    }

    /**
     * Maps a code back to its constant; 0 and any code outside 1 to 5, such as 6 or -1, give
     * SYSTEM.
     */
    public static WarehouseItemType valueOf(int value) {
        switch (value) {
            case 1:
                return DISTRICT;
            case 2:
                return HOUSE;
            case 3:
                return GROUP;
            case 4:
                return SHELF;
            case 5:
                return UNIT;
            default:
                return SYSTEM;
        }
    }
}

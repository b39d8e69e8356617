/*
 * Warehouse node record returned by most WarehouseApi queries, and parcelable so it can travel
 * between Android components. The ten server fields are written and read by writeToParcel and the
 * Parcel constructor in one fixed order. getId derives a compact id from warehouseItemUrl through
 * a WarehouseItemUrl parser that is built on first use.
 */
package com.bralevex.app.webservice.warehouse;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

/**
 * WarehouseItem
 */
@Keep
public class WarehouseItem implements Parcelable {
    public String warehouseItemUrl;

    public int warehouseItemType;

    public String warehouseItemName;

    public String warehouseItemAddress;

    public int warehouseItemAvailability;

    public String warehouseUnitGoodsCode;

    public String warehouseUnitPackageType;

    public String warehouseUnitGoodsInfo;

    public int warehouseUnitStatus;

    public int warehouseUnitsCount;

    public WarehouseItem() {
        // default constructor
    }

    /**
     * Read order matches writeToParcel field for field, so a change to either side must be
     * mirrored in the other.
     */
    protected WarehouseItem(Parcel in) {
        warehouseItemUrl = in.readString();
        warehouseItemType = in.readInt();
        warehouseItemName = in.readString();
        warehouseItemAddress = in.readString();
        warehouseItemAvailability = in.readInt();
        warehouseUnitGoodsCode = in.readString();
        warehouseUnitPackageType = in.readString();
        warehouseUnitGoodsInfo = in.readString();
        warehouseUnitStatus = in.readInt();
        warehouseUnitsCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(warehouseItemUrl);
        dest.writeInt(warehouseItemType);
        dest.writeString(warehouseItemName);
        dest.writeString(warehouseItemAddress);
        dest.writeInt(warehouseItemAvailability);
        dest.writeString(warehouseUnitGoodsCode);
        dest.writeString(warehouseUnitPackageType);
        dest.writeString(warehouseUnitGoodsInfo);
        dest.writeInt(warehouseUnitStatus);
        dest.writeInt(warehouseUnitsCount);
    }

    public static final Parcelable.Creator<WarehouseItem> CREATOR = new Parcelable.Creator<WarehouseItem>() {
        @Override
        public WarehouseItem createFromParcel(Parcel in) {
            return new WarehouseItem(in);
        }

        @Override
        public WarehouseItem[] newArray(int size) {
            return new WarehouseItem[size];
        }
    };

    /**
     * Cached parser that is never parcelled, so an unparcelled copy builds its own parser on its
     * first getId call.
     */
    private WarehouseItemUrl mParser;

    /**
     * Parses warehouseItemUrl only once and caches the parser, so a later change to
     * warehouseItemUrl does not change the returned id; e.g. a path of 3/7/0/0 after the prefix
     * gives 37.
     */
    public String getId() {
        if (mParser == null) {
            synchronized (this) {
                if (mParser == null) {
                    mParser = new WarehouseItemUrl(warehouseItemUrl);
                }
            }
        }

        return mParser.buildId();
    }
}

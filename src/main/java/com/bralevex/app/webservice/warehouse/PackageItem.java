/*
 * Package record returned by getPackage and nested in SearchGoodsByUnitValue, which can be passed
 * between Android components as a Parcelable. writeToParcel writes the nine fields in a fixed
 * order, and the Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.bralevex.app.webservice.warehouse;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

/**
 * PackageItem
 */
@Keep
public class PackageItem implements Parcelable {
    public long packageItemId;

    public String packageGoodsCode;

    public int packageGoodsAmount;

    public String packageGoodsAttr;

    public String packageGoodsUnit;

    public int packageGoodsPackageType;

    public String packageGoodsWarehouseItemUrl;

    public long packageGoodsQcUid;

    public int packageItemAvailability;

    public PackageItem() {
        // default constructor
    }

    /**
     * Reads must follow writeToParcel exactly: two longs, three ints and four strings, so swapping
     * two reads of the same type would silently move values between fields.
     */
    protected PackageItem(Parcel in) {
        packageItemId = in.readLong();
        packageGoodsCode = in.readString();
        packageGoodsAmount = in.readInt();
        packageGoodsAttr = in.readString();
        packageGoodsUnit = in.readString();
        packageGoodsPackageType = in.readInt();
        packageGoodsWarehouseItemUrl = in.readString();
        packageGoodsQcUid = in.readLong();
        packageItemAvailability = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(packageItemId);
        dest.writeString(packageGoodsCode);
        dest.writeInt(packageGoodsAmount);
        dest.writeString(packageGoodsAttr);
        dest.writeString(packageGoodsUnit);
        dest.writeInt(packageGoodsPackageType);
        dest.writeString(packageGoodsWarehouseItemUrl);
        dest.writeLong(packageGoodsQcUid);
        dest.writeInt(packageItemAvailability);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances; newArray only allocates an
     * empty array of the given size.
     */
    public static final Parcelable.Creator<PackageItem> CREATOR = new Parcelable.Creator<PackageItem>() {
        @Override
        public PackageItem createFromParcel(Parcel in) {
            return new PackageItem(in);
        }

        @Override
        public PackageItem[] newArray(int size) {
            return new PackageItem[size];
        }
    };
}

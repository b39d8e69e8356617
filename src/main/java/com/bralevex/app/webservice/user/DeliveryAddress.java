/*
 * Carries one delivery address between the server model, the local table and Intent extras. The
 * Parcel constructor and writeToParcel must use the same field order: id, name, phone, address,
 * zipCode, company. CREATOR rebuilds instances through that constructor. toContentValues maps each
 * field to a column of the same name.
 */
package com.bralevex.app.webservice.user;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

/**
 * A delivery address as the server and the delivery_address table hold it; Parcelable, so it can
 * be passed as the "delivery_address" extra.
 */
@Keep
public class DeliveryAddress implements Parcelable {
    public int id;
    public String name;
    public String phone;
    public String address;
    public String zipCode;
    public String company;

    public DeliveryAddress() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one without the other shifts every
     * later field.
     */
    protected DeliveryAddress(Parcel in) {
        id = in.readInt();
        name = in.readString();
        phone = in.readString();
        address = in.readString();
        zipCode = in.readString();
        company = in.readString();
    }

    /** The row of the delivery_address table. */
    public ContentValues toContentValues() {
        // Put order differs from parcel order, which is harmless because ContentValues is keyed by
        // name; the keys match the field names, including the camel-case "zipCode".
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("zipCode", zipCode);
        values.put("phone", phone);
        values.put("address", address);
        values.put("company", company);
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(address);
        dest.writeString(zipCode);
        dest.writeString(company);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    public static final Creator<DeliveryAddress> CREATOR = new Creator<DeliveryAddress>() {
        @Override
        public DeliveryAddress createFromParcel(Parcel in) {
            return new DeliveryAddress(in);
        }

        @Override
        public DeliveryAddress[] newArray(int size) {
            return new DeliveryAddress[size];
        }
    };
}

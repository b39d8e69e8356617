/*
 * Holds three strings and moves them through an Android Parcel. writeToParcel and the Parcel
 * constructor must use the same order, first, second, third, or values come back swapped; CREATOR
 * rebuilds instances through that constructor.
 */
package com.bralevex.app.order_v2;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderParcel implements Parcelable {

    public String firstValue;
    public String secondValue;
    public String thirdValue;

    public OrderParcel() {
    }

    protected OrderParcel(Parcel in) {
        firstValue = in.readString();
        secondValue = in.readString();
        thirdValue = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero, because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstValue);
        dest.writeString(secondValue);
        dest.writeString(thirdValue);
    }

    public static final Creator<OrderParcel> CREATOR = new Creator<OrderParcel>() {
        @Override
        public OrderParcel createFromParcel(Parcel in) {
            return new OrderParcel(in);
        }

        @Override
        public OrderParcel[] newArray(int size) {
            return new OrderParcel[size];
        }
    };
}

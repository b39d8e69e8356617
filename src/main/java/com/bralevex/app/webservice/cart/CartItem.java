/*
 * Cart entry model that Android can pass between components as a Parcel and that sorts by creation
 * time. The Parcel constructor and writeToParcel must handle the fields in the same order. That
 * order puts createTime before count, unlike the field declarations, so both sides must be changed
 * together.
 */
package com.bralevex.app.webservice.cart;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class CartItem implements Parcelable, Comparable<CartItem> {
    public long fid;
    public String title;
    public String picUrl;
    public String size;
    public String code;
    public String technique;
    public String composition;
    public int count;
    public long createTime;

    public CartItem() {
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. Moving one read without the
     * matching write shifts every later value.
     */
    protected CartItem(Parcel in) {
        fid = in.readLong();
        title = in.readString();
        picUrl = in.readString();
        size = in.readString();
        code = in.readString();
        technique = in.readString();
        composition = in.readString();
        createTime = in.readLong();
        count = in.readInt();
    }

    public static final Creator<CartItem> CREATOR = new Creator<CartItem>() {
        @Override
        public CartItem createFromParcel(Parcel in) {
            return new CartItem(in);
        }

        @Override
        public CartItem[] newArray(int size) {
            return new CartItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(fid);
        dest.writeString(title);
        dest.writeString(picUrl);
        dest.writeString(size);
        dest.writeString(code);
        dest.writeString(technique);
        dest.writeString(composition);
        dest.writeLong(createTime);
        dest.writeInt(count);
    }

    // Newer items sort first
    @Override
    public int compareTo(CartItem o) {
        // Example: this.createTime 200 against o.createTime 100 gives res 100, which is above 0,
        // so -1 places this newer item first. Equal times return 0.
        long res = createTime - o.createTime;
        if (res == 0) return 0;
        return (res > 0) ? -1 : 1;
    }
}

/*
 * Order line model that Android can pass between components as a Parcel, and that also appears
 * inside Order's goods list. Its Parcel constructor and writeToParcel both follow the field
 * declaration order.
 */
package com.bralevex.app.webservice.order;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class Goods implements Parcelable {
    public long id;
    public String code;
    public String picUrl;
    public String title;
    public float price;
    public int type;
    public int count;

    public Goods() {
    }

    /**
     * A field added here must be read at the same position where writeToParcel writes it, or every
     * later value is read wrongly. The reads here must stay in step with the writes below.
     */
    protected Goods(Parcel in) {
        id = in.readLong();
        code = in.readString();
        picUrl = in.readString();
        title = in.readString();
        price = in.readFloat();
        type = in.readInt();
        count = in.readInt();
    }

    public static final Creator<Goods> CREATOR = new Creator<Goods>() {
        @Override
        public Goods createFromParcel(Parcel in) {
            return new Goods(in);
        }

        @Override
        public Goods[] newArray(int size) {
            return new Goods[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(code);
        dest.writeString(picUrl);
        dest.writeString(title);
        dest.writeFloat(price);
        dest.writeInt(type);
        dest.writeInt(count);
    }
}

package com.bralevex.app.profile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A province, city and county chosen on the region screens (codes and names from the region assets),
 * passed between them and back to the caller under "new_region".
 */
public class Region implements Parcelable {
    public String provinceCode;
    public String provinceName;
    public String cityCode;
    public String cityName;
    public String countyCode;
    public String countyName;

    public Region() {
    }

    protected Region(Parcel in) {
        provinceCode = in.readString();
        provinceName = in.readString();
        cityCode = in.readString();
        cityName = in.readString();
        countyCode = in.readString();
        countyName = in.readString();
    }

    public static final Creator<Region> CREATOR = new Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel in) {
            return new Region(in);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provinceCode);
        dest.writeString(provinceName);
        dest.writeString(cityCode);
        dest.writeString(cityName);
        dest.writeString(countyCode);
        dest.writeString(countyName);
    }

    /**
     * The text shown for the region: the names that are set, joined by spaces, e.g. "广东省 广州市 天河区".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (String name : new String[]{provinceName, cityName, countyName}) {
            if (name != null && !name.isEmpty()) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(name);
            }
        }
        return builder.toString();
    }
}

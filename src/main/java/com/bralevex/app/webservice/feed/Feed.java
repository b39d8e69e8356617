/*
 * Catalog item model exchanged with the server. Android can pass it between components as a
 * Parcel, it sorts newest first, and it is compared by fid alone. Parcel reading and writing share
 * one field order, including the picture list and two booleans stored as ints, so both sides must
 * change together. Because equals and hashCode look only at fid, two Feeds with the same fid but
 * different content count as the same element in sets and maps.
 */
package com.bralevex.app.webservice.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class Feed implements Parcelable, Comparable<Feed> {

    public static final long INVALID_FID = -1;

    public long fid;
    public String title;
    public String picUrl;
    public List<String> picUrls;
    public String category;
    public String size;
    public float score;
    public String code;
    public String technique;
    public String composition;
    public boolean favorited;
    public long modifyTime;
    public long createTime;

    public boolean hasError;

    public Feed() {
    }


    protected Feed(Parcel in) {
        fid = in.readLong();
        title = in.readString();
        picUrl = in.readString();

        // readStringList fills an existing list rather than returning one, so an empty list is
        // created before the call.
        if (picUrls == null) {
            picUrls = new ArrayList<>();
        }
        in.readStringList(picUrls);

        category = in.readString();
        size = in.readString();
        score = in.readFloat();
        code = in.readString();
        technique = in.readString();
        composition = in.readString();
        // Booleans travel as ints: writeToParcel writes 1 for true and 0 for false, and these
        // reads turn that back into a boolean.
        this.favorited = in.readInt() == 1;
        modifyTime = in.readLong();
        createTime = in.readLong();

        hasError = in.readInt() != 0;
    }

    public static final Creator<Feed> CREATOR = new Creator<Feed>() {
        @Override
        public Feed createFromParcel(Parcel in) {
            return new Feed(in);
        }

        @Override
        public Feed[] newArray(int size) {
            return new Feed[size];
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
        dest.writeStringList(picUrls);
        dest.writeString(category);
        dest.writeString(size);
        dest.writeFloat(score);
        dest.writeString(code);
        dest.writeString(technique);
        dest.writeString(composition);
        dest.writeInt(this.favorited ? 1 : 0);
        dest.writeLong(modifyTime);
        dest.writeLong(createTime);

        dest.writeInt(hasError ? 1 : 0);
    }


    @Override
    public int hashCode() {
        // Hashes only fid, matching equals, so Feeds that are equal always share a hash code.
        return Long.valueOf(fid).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing getClass instead of using instanceof means a subclass instance never equals a
        // plain Feed, even with the same fid.
        if (obj == null || getClass() != obj.getClass()) return false;
        Feed feed = (Feed) obj;
        return fid == feed.fid;
    }

    // Newer feeds sort first
    @Override
    public int compareTo(Feed o) {
        // Example: createTime 50 against 80 gives res -30, so 1 puts this older feed after the
        // other.
        long res = createTime - o.createTime;
        if (res == 0) return 0;
        return (res > 0) ? -1 : 1;
    }
}

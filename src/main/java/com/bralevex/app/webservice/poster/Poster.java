/*
 * Holds one poster record. compareTo sorts newer createTime first. Equality and hashing use only
 * fid, so two posters with the same fid but different content count as equal in sets.
 */
package com.bralevex.app.webservice.poster;

import android.support.annotation.Keep;

/**
 * one element contains poster information
 */
@Keep
public class Poster implements Comparable<Poster> {
    public long fid;
    public String code;
    public long createTime;
    public String title;
    public String picUrl;


    @Override
    public int compareTo(Poster another) {
        long diff = this.createTime - another.createTime;
        // For example, 200 vs 100 gives diff 100 > 0, so this returns -1 and the 200 poster comes
        // first.
        return diff == 0 ? 0 : (diff > 0 ? -1 : 1);
    }

    @Override
    public int hashCode() {
        return (int) Long.valueOf(fid).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return fid == ((Poster)obj).fid;
    }
}

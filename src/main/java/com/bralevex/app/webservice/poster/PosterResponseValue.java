/*
 * Response payload holding a list of Poster records, plus pFlag and pSize.
 */
package com.bralevex.app.webservice.poster;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class PosterResponseValue {

    public List<Poster> pList;

    public boolean pFlag;

    public int pSize;
}

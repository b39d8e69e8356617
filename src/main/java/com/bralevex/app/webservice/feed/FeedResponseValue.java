/*
 * One page of feeds returned by the pull and load calls, holding pFlag, pSize and pList.
 */
package com.bralevex.app.webservice.feed;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class FeedResponseValue {
    public boolean pFlag;
    public int pSize;
    public List<Feed> pList;
}

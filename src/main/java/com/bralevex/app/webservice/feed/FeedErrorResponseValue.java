/*
 * Payload of FeedApi.getFeedError. It has the same item, reason and comment fields as FeedError,
 * plus a reporter id, an int state, and modify and create times.
 */
package com.bralevex.app.webservice.feed;

import android.support.annotation.Keep;

@Keep
public class FeedErrorResponseValue {
    public long itemId;
    public String itemTitle;
    public String itemSize;
    public String itemCode;
    public String itemTechnique;
    public String itemComposition;

    public String reason;
    public String comment;

    public long reporter;
    public int state;
    public long modifyTime;
    public long createTime;
}

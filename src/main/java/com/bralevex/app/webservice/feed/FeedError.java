/*
 * Request body for FeedApi's error submit and update calls, carrying an item id, the item's
 * details, a reason and a comment.
 */
package com.bralevex.app.webservice.feed;

import android.support.annotation.Keep;

@Keep
public class FeedError {

    public long itemId;
    public String itemTitle;
    public String itemSize;
    public String itemCode;
    public String itemTechnique;
    public String itemComposition;

    public String reason;
    public String comment;
}

/*
 * Body for submitOrderAttachment. The reply is an OrderAttachment that adds an id, the owner and a
 * timestamp.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

@Keep
public class SubmitOrderAttachmentBody {
    public long orderId;
    // 附件内容类型
    public int orderAttachmentContentType;
    // 附件内容
    public String orderAttachmentContent;
    // 图片路径
    public String orderAttachmentUrl;
}

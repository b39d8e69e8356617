/*
 * Attachment content without ids or metadata, listed in CreateOrderBody so that attachments are
 * sent together with a new order.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

@Keep
public class SimpleOrderAttachment {
    // 附件内容类型
    public int orderAttachmentContentType;
    // 网址或文字内容，通过contentType辨认内容类型
    public String orderAttachmentContent;
    // 图片内容
    public String orderAttachmentUrl;
}

/*
 * Order-level attachment read from getOrderAttachments or submitOrderAttachment, carrying its
 * uploader's AccountInfo, creation time and availability flag alongside the content fields.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

import com.bralevex.app.webservice.user.AccountInfo;

@Keep
public class OrderAttachment {
    public long orderAttachmentId;
    public long orderId;
    // 附件可用状态
    public int orderAttachmentAvailability;
    public long orderAttachmentCreateTime;
    public AccountInfo orderAttachmentUserInfo;
    // 附件内容类型
    public int orderAttachmentContentType;
    // 网址或文字内容，通过contentType辨认内容类型
    public String orderAttachmentContent;
    // 图片内容
    public String orderAttachmentUrl;
}

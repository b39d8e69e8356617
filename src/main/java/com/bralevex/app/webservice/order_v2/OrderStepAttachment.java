/*
 * Attachment tied to one order step, returned by getOrderStepAttachments and
 * submitOrderStepAttachment. It mirrors OrderAttachment, with an orderStep field added and the
 * field names prefixed by step.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

import com.bralevex.app.webservice.user.AccountInfo;

@Keep
public class OrderStepAttachment {
    public long stepAttachmentId;
    public long orderId;
    // 附件所属的订单步骤
    public int orderStep;
    // 附件可用状态
    public int stepAttachmentAvailability;
    public long stepAttachmentCreateTime;
    public AccountInfo stepAttachmentUserInfo;
    // 附件内容类型
    public int stepAttachmentContentType;
    // 网址或文字内容，通过contentType辨认内容类型
    public String stepAttachmentContent;
    // 图片内容
    public String stepAttachmentUrl;
}

/*
 * Body for submitOrderStepAttachment, naming the order and step the content belongs to. The reply
 * is an OrderStepAttachment.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

@Keep
public class SubmitOrderStepAttachmentBody {
    public long orderId;
    // 信息录入，设计，生产，染整，质检，包装，发货
    public int orderStep;
    // 附件内容类型
    public int orderStepAttachmentContentType;
    // 附件内容
    public String orderStepAttachmentContent;
    // 图片路径
    public String orderStepAttachmentUrl;
}

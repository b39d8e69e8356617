/*
 * Request body for the order-creation calls in OrderApi (create, create_v2 and
 * create_rework_order), each answered with a CreateOrderValue.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class CreateOrderBody {
    public String goodsCode;
    public long associatedOrderId;
    public int orderType;
    public long goodsId;
    public long customerID;
    // 用户期望交货时间
    public long orderDesignatedTime;
    /**
     * 创建订单时上传的附件
     */
    public List<SimpleOrderAttachment> attachments;
}

/*
 * Request body pairing one superior uid with its list of inferior uids.
 */
package com.bralevex.app.order_v2;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class OrderUserRelation {
    //上级uid
    public long superiorUid;
    //下级uid 列表
    public List<Long> inferiorUids;
}

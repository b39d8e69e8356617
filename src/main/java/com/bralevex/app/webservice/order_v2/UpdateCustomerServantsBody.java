/*
 * Body for updateCustomerServants: one customer uid and the servant uids bound to it.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class UpdateCustomerServantsBody {
    public long customerUid;
    public List<Long> servantsUid;
}

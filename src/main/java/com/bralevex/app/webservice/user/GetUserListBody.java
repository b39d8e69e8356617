/*
 * Filter body for the paged user list request: role and sales.
 */
package com.bralevex.app.webservice.user;

import android.support.annotation.Keep;

@Keep
public class GetUserListBody {
    public int role;
    public long sales;
}

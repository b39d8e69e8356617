/*
 * Result of inviteWithPassword, holding the returned pwd value.
 */
package com.bralevex.app.webservice.user;

import android.support.annotation.Keep;

@Keep
public class InviteResponseValue {
    public String pwd;
}

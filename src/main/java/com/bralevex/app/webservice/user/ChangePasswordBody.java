/*
 * Request body for changing a password: opwd holds the old password, npwd the new one.
 */
package com.bralevex.app.webservice.user;

import android.support.annotation.Keep;

@Keep
public class ChangePasswordBody {
    public String opwd;
    public String npwd;

    public ChangePasswordBody(){}

    public ChangePasswordBody(String old, String new_){
        opwd = old;
        npwd = new_;
    }
}

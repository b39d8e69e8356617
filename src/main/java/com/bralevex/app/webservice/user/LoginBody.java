/*
 * Request body for login with account and password; the empty constructor leaves both null.
 */
package com.bralevex.app.webservice.user;

import android.support.annotation.Keep;

@Keep
public class LoginBody {
    public String account;
    public String password;

    public LoginBody(){}

    public LoginBody(String account, String password){
        this.account = account;
        this.password = password;
    }
}

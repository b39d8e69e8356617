/*
 * Login result fields; uid is a String here, while AccountInfo uses a long.
 */
package com.bralevex.app.webservice.user;

import android.support.annotation.Keep;

@Keep
public class LoginResponseValue {
    public String uid;
    public String account;
    public String token;
    public int state;
    public int role;
    public int isNew;
    public String salesmanMail;
}

/*
 * Password reset request body. vType defaults to VcodeType.RESET_PASSWORD's value, and the
 * constructor sets account, vCode and password; password is package-private, unlike the other
 * fields.
 */
package com.bralevex.app.webservice.user;

import android.support.annotation.Keep;

import com.bralevex.app.webservice.vcode.VcodeType;

@Keep
public class ResetPasswordBody {
    public String account;
    public String vCode;
    public int vType = VcodeType.RESET_PASSWORD.getValue();
    String password;

    public ResetPasswordBody(){}

    public ResetPasswordBody(String account, String code, String pass){
        this();
        this.account = account;
        this.vCode = code;
        this.password = pass;
    }
}

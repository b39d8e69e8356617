/*
 * Registration request body. vType is preset to VcodeType.REGISTER's value by its field
 * initializer, and the constructor fills account, password and the package-private vCode.
 */
package com.bralevex.app.webservice.user;

import com.bralevex.app.webservice.vcode.VcodeType;

public class RegisterBody {
    public String account;
    public String password;
    public int vType = VcodeType.REGISTER.getValue();
    String vCode;

    public RegisterBody(){}

    public RegisterBody(String account, String password, String vCode){
        this();
        this.account = account;
        this.password = password;
        this.vCode = vCode;
    }
}

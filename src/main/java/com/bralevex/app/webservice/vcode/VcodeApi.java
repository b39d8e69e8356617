package com.bralevex.app.webservice.vcode;

import com.bralevex.app.webservice.BaseResponse;

import d.a.f;
import d.a.t;
import converter.b_2;

/**
 * vType is a plain int; VcodeType.getValue() gives 0 or 1.
 */
public interface VcodeApi {

    @f(a = "v1/vcode/generate")
    b_2<BaseResponse> requestVerifyCode(@t(a = "account") String account, @t(a = "vType") int vType);

}

/*
 * Declares a GET that sends an account string and an int type, such as the value
 * VcodeType.getValue gives, and returns a BaseResponse with no typed payload.
 */
package com.bralevex.app.webservice.vcode;

import com.bralevex.app.webservice.BaseResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Call;

public interface VcodeApi {

    @GET("v1/vcode/generate")
    Call<BaseResponse> sendVcode(@Query("account") String account, @Query("vType") int vType);

}

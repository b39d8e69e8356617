/*
 * Declares a Retrofit POST with no parameters that returns a ChatUser wrapped in BaseResponse.
 */
package com.bralevex.app.webservice.chat;

import com.bralevex.app.webservice.BaseResponse;

import retrofit2.http.POST;
import retrofit2.Call;

public interface ChatApi {

    @POST("v1/chat/user")
    Call<BaseResponse<ChatUser>> getChatUser();
}

package com.bralevex.app.webservice.chat;

import com.bralevex.app.webservice.BaseResponse;

import d.a.o;
import converter.b_2;

public interface ChatApi {

    /**
     * Takes no arguments, and the reply wraps a single ChatUser.
     */
    @o(a = "v1/chat/user")
    b_2<BaseResponse<ChatUser>> getChatUser();
}

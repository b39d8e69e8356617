package com.bralevex.chat;

/**
 * Receives the result of login. The code and desc come straight from the IM SDK.
 */
public interface ChatLoginCallback {

    void onSuccess();

    void onError(int code, String desc);

}

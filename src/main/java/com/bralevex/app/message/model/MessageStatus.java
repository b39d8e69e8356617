/*
 * Delivery state of an outgoing message, each with its stored integer code.
 */
package com.bralevex.app.message.model;

public enum MessageStatus {
    SENT(0),            //已发送
    SENDING(1),         //发送中
    FAILED(2);          //失败

    private int code;

    /**
     * Unknown codes map to FAILED, so an unexpected stored value shows up as a failed message
     * instead of throwing.
     */
    public static MessageStatus fromCode(int code) {
        switch (code) {
            case 0: return SENT;
            case 1: return SENDING;
            case 2: return FAILED;
        }
        return FAILED;
    }

    MessageStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

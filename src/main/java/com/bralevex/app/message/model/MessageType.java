/*
 * Message content kinds and their integer codes. FEED's code 8 is also written as userAction in
 * the payload of feed custom elements.
 */
package com.bralevex.app.message.model;

public enum MessageType {
    TEXT(0),    // 文本信息
    IMAGE(1),   // 图片信息
    AUDIO(2),   // 语音信息
    FEED(8),
    INPUT_STATUS(14); //对方正在输入...

    private int code;

    /**
     * Any code other than 0, 1, 2 and 8 returns TEXT.
     */
    public static MessageType fromCode(int code) {
        switch (code) {
            case 0: return TEXT;
            case 1: return IMAGE;
            case 2: return AUDIO;
            case 8: return FEED;
            default: return TEXT;
        }
    }

    MessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

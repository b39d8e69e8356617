/*
 * Chat kinds, each with the integer code used to store or exchange it.
 */
package com.bralevex.app.message.model;

public enum ConversationType {
    C2C(0),         // 0：c2c聊天（私聊）
    GROUP(1);       // 1：群组聊天

    private int code;

    /**
     * Maps a stored code back to a kind. Any value other than 0 or 1 falls back to C2C rather than
     * failing.
     */
    public static ConversationType fromCode(int code) {
        switch (code) {
            case 0:
                return C2C;
            case 1:
                return GROUP;

        }
        return C2C;
    }

    ConversationType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

/*
 * Generic JSON envelope for server replies, holding a numeric code, a message and a typed payload,
 * with named codes for callers to compare against; only code 0 counts as success.
 */
package com.bralevex.app.webservice;

import android.support.annotation.Keep;

/**
 * Keeps the class and its fields under shrinking so Gson can still match the JSON keys by field
 * name.
 */
@Keep
public class BaseResponse<T> {

    public static final int RESPONSE_OK = 0;

    /**
     * Replies with either of these two codes make ResponseBodyConverter post a
     * SessionExpiredEvent.
     */
    public static final int RESPONSE_TOKEN_EXPIRED = 42;
    public static final int RESPONSE_TOKEN_INVALID = 43;

    public static final int RESPONSE_ACCOUNT_EXISTS = 103;

    public static final int RESPONSE_VERIFY_CODE_EXPIRED = 601;
    public static final int RESPONSE_VERIFY_CODE_INVALID = 602;
    
    public static final int RESPONSE_UNFINISHED_ITEM_ERROR_EXISTS = 302;

    public static final int RESPONSE_INVITE_AUTHORIZATION_RESTRICTED = 901;

    public int code;
    public String msg;
    public T value;

    public boolean isSuccessful() {
        return code == RESPONSE_OK;
    }

    @Override
    public String toString() {
        return "code = " + code + " msg = " + msg + " value = " + (value == null ? "null" : value.toString());
    }

}

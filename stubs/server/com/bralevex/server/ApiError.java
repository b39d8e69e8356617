// Test/start stand-in for the app's backend (stubs/server): a BaseResponse error with its code.
package com.bralevex.server;

/** Thrown by an endpoint to answer {"code":code,"msg":msg} (HTTP 200), as the real backend does. */
public class ApiError extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int BAD_REQUEST = 1;        // missing or malformed parameter/body
    public static final int NOT_FOUND = 2;          // no such item (feed, order, ...)
    public static final int TOKEN_EXPIRED = 42;     // BaseResponse.RESPONSE_TOKEN_EXPIRED
    public static final int TOKEN_INVALID = 43;     // BaseResponse.RESPONSE_TOKEN_INVALID
    public static final int WRONG_PASSWORD = 102;
    public static final int ACCOUNT_EXISTS = 103;   // BaseResponse.RESPONSE_ACCOUNT_EXISTS
    public static final int NO_SUCH_ACCOUNT = 104;
    public static final int VCODE_EXPIRED = 601;    // BaseResponse.RESPONSE_VERIFY_CODE_EXPIRED
    public static final int VCODE_INVALID = 602;    // BaseResponse.RESPONSE_VERIFY_CODE_INVALID

    public final int code;

    public ApiError(int code, String msg) {
        super(msg);
        this.code = code;
    }
}

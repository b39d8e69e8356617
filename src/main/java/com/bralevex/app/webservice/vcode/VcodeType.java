/*
 * Maps each type to a fixed int, RESET_PASSWORD to 0 and REGISTER to 1, for the vType query.
 */
package com.bralevex.app.webservice.vcode;

public enum VcodeType {

    RESET_PASSWORD(0), REGISTER(1);

    private int value;

    VcodeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk;

/**
 * One part of a message.
 */
public abstract class TIMElem {
    private final TIMElemType type;

    TIMElem(TIMElemType type) {
        this.type = type;
    }

    public TIMElemType getType() {
        return type;
    }
}

// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk.ext.message;

/**
 * A read receipt. The stand-in sends none.
 */
public class TIMMessageReceipt {
    TIMMessageReceipt() {
    }
}

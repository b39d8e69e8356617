// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMConversation;

/**
 * Message settings of a conversation.
 */
public class TIMConversationExt {

    public TIMConversationExt(TIMConversation conversation) {
    }

    /** The stand-in keeps no messages on the device anyway. */
    public void disableStorage() {
    }
}

// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk;

/**
 * The logged-in user's conversation with a peer.
 */
public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getPeer() {
        return peer;
    }

    /**
     * Sends to the peer. onSuccess gets the sent message (with its unique id and, for images, the
     * stored versions); callbacks come on the main thread.
     */
    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> callback) {
        TIMManager.getInstance().send(this, msg, callback);
    }
}

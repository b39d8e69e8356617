// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A message of one or more elements. Sender, conversation, unique id and time are set when it is
 * sent (and on the copy the receiver gets).
 */
public class TIMMessage {
    final List<TIMElem> elements;
    String sender;
    TIMConversation conversation;
    long msgUniqueId;
    long timestamp;

    public TIMMessage() {
        this(new ArrayList<>());
    }

    TIMMessage(List<TIMElem> elements) {
        this.elements = elements;
        this.timestamp = System.currentTimeMillis() / 1000;
    }

    /** Returns 0 (added). */
    public int addElement(TIMElem elem) {
        elements.add(elem);
        return 0;
    }

    public TIMElem getElement(int index) {
        return elements.get(index);
    }

    public long getElementCount() {
        return elements.size();
    }

    /** Identifier of the sending user. */
    public String getSender() {
        return sender;
    }

    /** For a received message: the conversation with the sender. */
    public TIMConversation getConversation() {
        return conversation;
    }

    public long getMsgUniqueId() {
        return msgUniqueId;
    }

    /** Send time in seconds. */
    public long timestamp() {
        return timestamp;
    }
}

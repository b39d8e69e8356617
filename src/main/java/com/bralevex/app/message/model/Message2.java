/*
 * Common base for all chat message models, implementing ChatKit's message interface. Each subclass
 * fixes its MessageType through this constructor, and the id, author, text and dates are set
 * afterwards. The send tasks update the status, timestamp and text as sending proceeds, and
 * ChatStorage receives this same object for saving and updating.
 */
package com.bralevex.app.message.model;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

public abstract class Message2 implements IMessage, MessageContentType {
    private String id;
    private String text;
    private String url;
    /**
     * Holds the message author despite the field name: getUser returns it and setConversation sets
     * it.
     */
    private IUser conversation;
    private Date createdAt;

    private MessageType type;
    private ConversationType conversationType;
    private MessageStatus status;
    /**
     * Set from the IM SDK's unique message id once a send succeeds, not from a clock.
     */
    private long timestamp;

    private boolean read;     //是否已读

    /**
     * Every message starts as SENDING. SendTask moves it to SENT or FAILED from the send callback.
     */
    public Message2(MessageType type) {
        this.type = type;
        this.status = MessageStatus.SENDING;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getText() {
     return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public IUser getUser() {
        return conversation;
    }

    public void setConversation(IUser conversation) {
        this.conversation = conversation;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public MessageType getMessageType() {
        return type;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(ConversationType conversationType) {
        this.conversationType = conversationType;
    }
}

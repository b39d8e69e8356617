package com.bralevex.app.message.model;

import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation fields, some exposed through the interface accessors.
 */
public class Conversation implements IDialog {
    private String conversationId;
    private String dialogPhoto;
    private String dialogName;
    private ArrayList<ChatUser2> users;
    private IMessage lastMessage;
    /**
     * Taken as given, with no bounds check, so negative values pass through.
     */
    private int unreadCount;
    private ConversationType type;

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public String getDialogPhoto() {
        return dialogPhoto;
    }

    public void setDialogPhoto(String dialogPhoto) {
        this.dialogPhoto = dialogPhoto;
    }

    @Override
    public String getDialogName() {
        return dialogName;
    }

    public void setDialogName(String dialogName) {
        this.dialogName = dialogName;
    }

    @Override
    public List<? extends IUser> getUsers() {
        // Returns the stored list itself, so callers that change it change this conversation. It
        // is null until setUsers is called.
        return users;
    }

    public void setUsers(ArrayList<ChatUser2> users) {
        this.users = users;
    }

    @Override
    public IMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(IMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public ConversationType getType() {
        return type;
    }

    /**
     * Stored separately from each message's conversation type; nothing here keeps the two in step.
     */
    public void setType(ConversationType type) {
        this.type = type;
    }
}

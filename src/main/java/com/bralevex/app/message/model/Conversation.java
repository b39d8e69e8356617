package com.bralevex.app.message.model;

import com.stfalcon.chatkit.a.a.a_2;
import com.stfalcon.chatkit.a.a.b_2;
import com.stfalcon.chatkit.a.a.c_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation fields, some exposed through the interface accessors.
 */
public class Conversation implements a_2 {
    private String conversationId;
    private String dialogPhoto;
    private String dialogName;
    private ArrayList<ChatUser2> users;
    private b_2 lastMessage;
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
    public String a() {
        return dialogPhoto;
    }

    public void setDialogPhoto(String dialogPhoto) {
        this.dialogPhoto = dialogPhoto;
    }

    @Override
    public String b() {
        return dialogName;
    }

    public void setDialogName(String dialogName) {
        this.dialogName = dialogName;
    }

    @Override
    public List<? extends c_2> c() {
        // Returns the stored list itself, so callers that change it change this conversation. It
        // is null until setUsers is called.
        return users;
    }

    public void setUsers(ArrayList<ChatUser2> users) {
        this.users = users;
    }

    @Override
    public b_2 d() {
        return lastMessage;
    }

    public void setLastMessage(b_2 lastMessage) {
        this.lastMessage = lastMessage;
    }

    @Override
    public int e() {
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

package com.bralevex.app.message.model;

import com.stfalcon.chatkit.a.a.c_2;

import java.util.Date;

public class TextMessage extends Message2 {

    public TextMessage() {
        super(MessageType.TEXT);
    }

    /**
     * The text must be set here, because the text send task reads it when it is constructed.
     */
    public TextMessage(String id, String text, c_2 author) {
        this();
        setId(id);
        setText(text);
        setConversation(author);
        setCreatedAt(new Date());
    }

}

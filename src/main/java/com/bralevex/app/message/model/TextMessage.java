/*
 * Plain text message. The constructor sets the id, text, author and current time, and TextSendTask
 * sends the text as is.
 */
package com.bralevex.app.message.model;

import com.stfalcon.chatkit.commons.models.IUser;

import java.util.Date;

public class TextMessage extends Message2 {

    public TextMessage() {
        super(MessageType.TEXT);
    }

    public TextMessage(String id, String text, IUser author) {
        this();
        setId(id);
        setText(text);
        setConversation(author);
        setCreatedAt(new Date());
    }

}

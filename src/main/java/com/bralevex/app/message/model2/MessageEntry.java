/*
 * Holds a single Message2 in a public, reassignable field.
 */
package com.bralevex.app.message.model2;

import com.bralevex.app.message.model.Message2;

public class MessageEntry {

    public Message2 message;

    public MessageEntry(Message2 message) {
        this.message = message;
    }
}

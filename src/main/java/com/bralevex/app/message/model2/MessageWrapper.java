/*
 * Wraps a single Message2 in a public field that can be replaced.
 */
package com.bralevex.app.message.model2;

import com.bralevex.app.message.model.Message2;

public class MessageWrapper {

    public Message2 message;

    public MessageWrapper(Message2 message) {
        this.message = message;
    }
}

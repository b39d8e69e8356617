/*
 * Shows an incoming text message through chatkit's text binding. When a MessageActionListener came
 * as payload, it forwards bubble taps to it with the bound message.
 */
package com.bralevex.app.message.holder;

import android.view.View;

import com.bralevex.app.message.model.Message2;

public class TextMessageViewHolder extends com.stfalcon.chatkit.messages.MessageHolders.IncomingTextMessageViewHolder<Message2> {
    private MessageActionListener listener;

    public TextMessageViewHolder(View itemView) {
        super(itemView);
        bindListener();
    }

    public TextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        bindListener();
    }

    private void bindListener() {
        // A non-null payload that does not implement MessageActionListener makes this cast throw
        // ClassCastException.
        if (this.payload != null) {
            listener = (MessageActionListener) this.payload;
        }
    }

    @Override
    public void onBind(Message2 message) {
        super.onBind(message);

        // Without a listener, no click handler is set on bubble.
        if (listener != null) {
            this.bubble.setClickable(true);
            this.bubble.setOnClickListener(v -> handleClick(message, v));
        }
    }

    private void handleClick(Message2 message, View view) {
        listener.onBubbleClicked(message);
    }
}

package com.bralevex.app.message.holder;

import android.view.View;

import com.bralevex.app.message.model.Message2;

/**
 * Incoming text bubble that only adds a click callback to the base binding.
 */
public class TextMessageViewHolder extends com.stfalcon.chatkit.messages.a_2.n<Message2> {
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
        if (this.t != null) {
            listener = (MessageActionListener) this.t;
        }
    }

    @Override
    public void a(Message2 message) {
        super.a(message);

        // Without a listener, no click handler is set on r.
        if (listener != null) {
            this.r.setClickable(true);
            this.r.setOnClickListener(v -> handleClick(message, v));
        }
    }

    private void handleClick(Message2 message, View view) {
        listener.onBubbleClicked(message);
    }
}

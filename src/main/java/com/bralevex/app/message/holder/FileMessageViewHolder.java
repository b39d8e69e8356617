/*
 * Shows an incoming feed message in a chatkit text bubble: the description in the text view, a
 * picture loaded from picUrl, and code and size labels. The message passed to onBind must be a
 * FeedMessage, as MessageUtils builds for the feed type. Taps on the bubble go to the
 * MessageActionListener from the payload, when present.
 */
package com.bralevex.app.message.holder;

import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.message.model.FeedMessage;
import com.bralevex.app.message.model.Message2;

public class FileMessageViewHolder extends com.stfalcon.chatkit.messages.MessageHolders.IncomingTextMessageViewHolder<Message2> {
    private TextView codeText;
    private TextView sizeText;
    private SimpleDraweeView image;

    private MessageActionListener listener;

    public FileMessageViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);

    }

    public FileMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        bindViews(itemView);
    }

    /**
     * When payload is set it must implement MessageActionListener, otherwise the cast throws
     * ClassCastException.
     */
    private void bindViews(View itemView) {
        if (this.payload != null) {
            listener = (MessageActionListener) this.payload;
        }

        image = itemView.findViewById(R.id.image);
        codeText = itemView.findViewById(R.id.messageTextCode);
        sizeText = itemView.findViewById(R.id.messageTextSize);
    }

    @Override
    public void onBind(Message2 message) {
        super.onBind(message);
        FeedMessage fileMessage = (FeedMessage) message;
        // This runs after super.onBind, so the description is what text holds at the end of this bind.
        this.text.setText(fileMessage.getDesc());
        // Loading is handed to ImageUtils with the stored URL, which is an empty string when the
        // JSON had no picUrl.
        ImageUtils.loadImage(image, fileMessage.getPicUrl());
        codeText.setText(fileMessage.getCode());
        sizeText.setText(fileMessage.getSize());

        // With no listener, this method gives the bubble no handler.
        if (listener != null) {
            this.bubble.setClickable(true);
            this.bubble.setOnClickListener(v -> handleClick(message, v));
        }
    }

    private void handleClick(Message2 message, View view) {
        listener.onBubbleClicked(message);
    }


}

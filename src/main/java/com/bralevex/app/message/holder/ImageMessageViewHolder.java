/*
 * Shows an incoming image message sized to fill the space next to the avatar, with its height
 * derived from the stored width and height. The layout size is computed and set first, and the
 * base chatkit binding runs after it. Then the bubble is wired to the payload's
 * MessageActionListener, if there is one.
 */
package com.bralevex.app.message.holder;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.bralevex.app.R;
import com.bralevex.app.message.model.ImageMessage;

public class ImageMessageViewHolder extends com.stfalcon.chatkit.messages.MessageHolders.IncomingImageMessageViewHolder<ImageMessage> {
    private MessageActionListener listener;

    public ImageMessageViewHolder(View itemView) {
        super(itemView);
        bindListener();
    }

    public ImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        bindListener();
    }

    private void bindListener() {
        // A non-null payload must implement MessageActionListener, or this cast throws
        // ClassCastException.
        if (this.payload != null) {
            listener = (MessageActionListener) this.payload;
        }
    }

    @Override
    public void onBind(ImageMessage imageMessage) {
        long width = imageMessage.getWidth();
        long height = imageMessage.getHeight();
        Resources resources = this.image.getContext().getResources();
        float density = resources.getDisplayMetrics().density;
        // Available width is the display width minus left message padding, avatar width, outgoing
        // bubble margin and 8 dp. For example, 1080 px minus 30, 120 and 90 px and 8 dp at density
        // 3 (24 px) gives 816 px.
        int screenWidth = resources.getDisplayMetrics().widthPixels - resources.getDimensionPixelSize(R.dimen.message_padding_left)
                - resources.getDimensionPixelSize(R.dimen.message_avatar_width)
                - resources.getDimensionPixelSize(R.dimen.message_outcoming_bubble_margin_left)
                - (int) (8 * density);
        int imageWidth = screenWidth;
        this.image.getLayoutParams().width = imageWidth;
        // Long arithmetic keeps the ratio: width 900 with a 1200×800 image gives 600. A zero image
        // width leaves the height to wrap the content.
        this.image.getLayoutParams().height = width != 0
                ? (int) (imageWidth * height / width) : ViewGroup.LayoutParams.WRAP_CONTENT;
        // The size is set before super.onBind so the view already has its final size when super.onBind runs.
        super.onBind(imageMessage);

        if (listener != null) {
            this.bubble.setClickable(true);
            this.bubble.setOnClickListener(view -> handleClick(imageMessage, view));
        }
    }

    private void handleClick(ImageMessage message, View view) {
        listener.onBubbleClicked(message);
    }
}

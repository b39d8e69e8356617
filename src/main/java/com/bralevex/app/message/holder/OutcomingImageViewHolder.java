/*
 * Shows an outgoing image message sized to the available width, with a delivery status icon. The
 * icon spins while sending, hides once sent and offers resend when failed. Unlike the other
 * holders, it sets size, bubble click and status first and calls the base chatkit binding last.
 * The listener comes from the payload, and the rotate animation is made once per holder and reused
 * on every bind.
 */
package com.bralevex.app.message.holder;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.bralevex.app.R;
import com.bralevex.app.message.model.ImageMessage;

public class OutcomingImageViewHolder extends com.stfalcon.chatkit.messages.MessageHolders.OutcomingImageMessageViewHolder<ImageMessage> {
    private ImageView statusIcon;

    private Animation spinAnimation;
    private MessageActionListener listener;

    public OutcomingImageViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    public OutcomingImageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        if (this.payload != null) {
            // The cast requires a payload that implements MessageActionListener; any other
            // non-null payload throws ClassCastException.
            listener = (MessageActionListener) this.payload;
        }
        statusIcon = itemView.findViewById(R.id.status);
        // Rotates the status icon a full turn about its centre each second, at constant speed and
        // without end.
        spinAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setFillAfter(true);
        spinAnimation.setDuration(1000L);
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setRepeatMode(Animation.RESTART);
    }

    @Override
    public void onBind(ImageMessage imageMessage) {
        long width = imageMessage.getWidth();
        long height = imageMessage.getHeight();
        Resources resources = this.image.getContext().getResources();
        float density = resources.getDisplayMetrics().density;
        // Available width is the display width minus right message padding, avatar width, outgoing
        // bubble margin and 8 dp. For example, 1080 px minus 30, 120, 90 and 24 (8 dp at density
        // 3) gives 816 px.
        int screenWidth = resources.getDisplayMetrics().widthPixels - resources.getDimensionPixelSize(R.dimen.message_padding_right)
                - resources.getDimensionPixelSize(R.dimen.message_avatar_width)
                - resources.getDimensionPixelSize(R.dimen.message_outcoming_bubble_margin_left)
                - (int) (8 * density);
        int imageWidth = screenWidth;
        this.image.getLayoutParams().width = imageWidth;
        // Height keeps the aspect ratio: width 900 with a 1200×800 image gives 600. A zero image
        // width leaves the height to wrap the content.
        this.image.getLayoutParams().height = width != 0
                ? (int) (imageWidth * height / width) : ViewGroup.LayoutParams.WRAP_CONTENT;

        if (listener != null) {
            this.bubble.setClickable(true);
            this.bubble.setOnClickListener(view -> handleBubbleClick(imageMessage, view));
        }

        // Cleared on every bind so a recycled holder does not carry a resend handler into a
        // message that has not failed.
        statusIcon.setClickable(false);
        statusIcon.setOnClickListener(null);
        // Unlisted statuses fall to default and leave the icon as the previous bind set it.
        switch (imageMessage.getStatus()) {
            case SENDING:
                statusIcon.setImageResource(R.drawable.ic_status_in_progress);
                statusIcon.startAnimation(spinAnimation);
                statusIcon.setVisibility(View.VISIBLE);
                break;
            case SENT:
                // Cancels the spin only if it has run, as it has when this holder earlier showed a
                // sending message.
                if (spinAnimation.hasStarted()) {
                    spinAnimation.cancel();
                }
                statusIcon.setVisibility(View.GONE);
                break;
            case FAILED:
                if (spinAnimation.hasStarted()) {
                    spinAnimation.cancel();
                }
                statusIcon.setImageResource(R.drawable.ic_status_failed);
                statusIcon.setVisibility(View.VISIBLE);
                if (listener != null) {
                    statusIcon.setClickable(true);
                    statusIcon.setOnClickListener(view -> handleResendClick(imageMessage, view));
                }
                break;
            default:
                break;
        }

        // Here super.onBind runs last, after the size, click and status are set, unlike the other
        // outgoing holders.
        super.onBind(imageMessage);
    }

    private void handleBubbleClick(ImageMessage message, View view) {
        listener.onBubbleClicked(message);
    }

    private void handleResendClick(ImageMessage message, View view) {
        listener.onResendClicked(message);
    }

}

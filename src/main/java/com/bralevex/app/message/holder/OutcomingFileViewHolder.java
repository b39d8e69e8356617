/*
 * Shows an outgoing feed message with its description, picture, code and size, plus a delivery
 * status icon. The icon spins while sending, hides when sent and offers resend when failed.
 * Binding runs in the same order as the outgoing audio holder: base binding, content, bubble
 * click, then status. The spin animation is built once in bindViews and reused on every bind.
 */
package com.bralevex.app.message.holder;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.message.model.FeedMessage;
import com.bralevex.app.message.model.Message2;

public class OutcomingFileViewHolder extends com.stfalcon.chatkit.messages.MessageHolders.OutcomingTextMessageViewHolder<Message2> {
    private ImageView statusIcon;
    private TextView codeText;
    private TextView sizeText;
    private SimpleDraweeView image;

    private Animation spinAnimation;
    private MessageActionListener listener;

    public OutcomingFileViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    public OutcomingFileViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        // A payload that is set must implement MessageActionListener, or the cast throws
        // ClassCastException. Without one, neither bubble nor resend taps are handled.
        if (this.payload != null) {
            listener = (MessageActionListener) this.payload;
        }
        image = itemView.findViewById(R.id.image);
        codeText = itemView.findViewById(R.id.messageTextCode);
        sizeText = itemView.findViewById(R.id.messageTextSize);
        statusIcon = itemView.findViewById(R.id.status);
        // One full turn per second about the icon's centre, repeating without end until cancel is
        // called.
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
    public void onBind(Message2 message) {
        super.onBind(message);
        FeedMessage fileMessage = (FeedMessage) message;
        // This runs after super.onBind, so the description is what text holds at the end of this bind.
        this.text.setText(fileMessage.getDesc());
        ImageUtils.loadImage(image, fileMessage.getPicUrl());
        codeText.setText(fileMessage.getCode());
        sizeText.setText(fileMessage.getSize());

        if (listener != null) {
            this.bubble.setClickable(true);
            this.bubble.setOnClickListener(v -> handleBubbleClick(message, v));
        }

        // Resetting before the switch drops any resend handler left from an earlier failed message
        // bound to this recycled holder.
        statusIcon.setClickable(false);
        statusIcon.setOnClickListener(null);
        // Only SENDING, SENT and FAILED change the icon; any other status keeps what the last bind
        // set.
        switch (message.getStatus()) {
            case SENDING:
                statusIcon.setImageResource(R.drawable.ic_status_in_progress);
                statusIcon.startAnimation(spinAnimation);
                statusIcon.setVisibility(View.VISIBLE);
                break;
            case SENT:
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
                // Resend is offered only when a listener exists; the failure icon still shows
                // without one.
                if (listener != null) {
                    statusIcon.setClickable(true);
                    statusIcon.setOnClickListener(v -> handleResendClick(message, v));
                }
                break;
            default:
                break;
        }

    }

    private void handleBubbleClick(Message2 message, View view) {
        listener.onBubbleClicked(message);
    }

    private void handleResendClick(Message2 message, View view) {
        listener.onResendClicked(message);
    }


}

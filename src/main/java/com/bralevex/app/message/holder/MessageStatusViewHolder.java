/*
 * Shows an outgoing text message with a status icon that follows the message's send status: a
 * spinning progress icon while SENDING, no icon once SENT, and a failed icon when FAILED.
 * initViews runs from both constructors, takes the optional listener from the payload, and builds
 * one rotation animation that every bind reuses. onBind wires bubble clicks to onBubbleClicked
 * and, only for FAILED messages, icon clicks to onResendClicked, but only when a listener was
 * supplied.
 */
package com.bralevex.app.message.holder;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.bralevex.app.R;
import com.bralevex.app.message.model.Message2;

public class MessageStatusViewHolder extends MessageHolders.OutcomingTextMessageViewHolder<Message2> {

    private ImageView statusIcon;
    private MessageActionListener listener;

    private Animation statusAnimation;

    public MessageStatusViewHolder(View itemView) {
        super(itemView);
        initViews(itemView);
    }

    public MessageStatusViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        initViews(itemView);
    }

    private void initViews(View itemView) {
        // A non-null payload must implement MessageActionListener; otherwise this cast throws
        // ClassCastException during construction.
        if (payload != null) {
            listener = (MessageActionListener) payload;
        }
        statusIcon = (ImageView) itemView.findViewById(R.id.status);

        // Turns the icon once around its own centre (pivot 0.5, 0.5 relative to itself) every 1000
        // ms at constant speed, repeating until cancel() is called.
        statusAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        statusAnimation.setFillAfter(true);
        statusAnimation.setDuration(1000);
        statusAnimation.setInterpolator(new LinearInterpolator());
        statusAnimation.setRepeatCount(Animation.INFINITE);
        statusAnimation.setRepeatMode(Animation.RESTART);
    }

    @Override
    public void onBind(Message2 message) {
        super.onBind(message);

        if (listener != null) {
            bubble.setClickable(true);
            bubble.setOnClickListener(v -> onMessageClick(message, v));
        }

        // Holders are recycled for other messages, so the resend click from an earlier FAILED bind
        // is removed first and only added back in the FAILED case.
        statusIcon.setClickable(false);
        statusIcon.setOnClickListener(null);

        switch (message.getStatus()) {
            case SENDING:
                //show loading
                statusIcon.setImageResource(R.drawable.ic_status_in_progress);
                statusIcon.startAnimation(statusAnimation);
                statusIcon.setVisibility(View.VISIBLE);
                break;
            case SENT:
                //hide the image
                if (statusAnimation.hasStarted()) {
                    statusAnimation.cancel();
                }
                statusIcon.setVisibility(View.GONE);
                break;
            case FAILED:
                //show failed
                if (statusAnimation.hasStarted()) {
                    statusAnimation.cancel();
                }
                statusIcon.setImageResource(R.drawable.ic_status_failed);
                statusIcon.setVisibility(View.VISIBLE);

                if (listener != null) {
                    statusIcon.setClickable(true);
                    statusIcon.setOnClickListener(v -> onResendClick(message, v));
                }
                break;
        }

    }

    private void onMessageClick(Message2 message, View v) {
        listener.onBubbleClicked(message);
    }

    private void onResendClick(Message2 message, View v) {
        listener.onResendClicked(message);
    }

}

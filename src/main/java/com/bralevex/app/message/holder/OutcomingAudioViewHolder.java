/*
 * Shows an outgoing voice message with a duration label, a duration-scaled placeholder, a
 * play-state animation and a delivery status icon. The icon spins while the message is sending and
 * hides once it is sent. On failure it shows a failure mark that asks the listener to resend when
 * tapped. One RotateAnimation is made per holder in bindViews and reused across binds. The
 * listener comes from the payload and enables bubble and resend taps only when present.
 */
package com.bralevex.app.message.holder;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevex.app.R;
import com.bralevex.app.message.model.AudioMessage;
import com.bralevex.app.message.model.Message2;

import java.util.Locale;

public class OutcomingAudioViewHolder extends com.stfalcon.chatkit.messages.MessageHolders.OutcomingTextMessageViewHolder<Message2> {
    private ImageView statusIcon;
    private TextView durationText;
    private View placeHolder;
    private ImageView playStateView;

    private Animation spinAnimation;
    private MessageActionListener listener;

    public OutcomingAudioViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    public OutcomingAudioViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        if (this.payload != null) {
            // A non-null payload must implement MessageActionListener, or this cast throws
            // ClassCastException.
            listener = (MessageActionListener) this.payload;
        }

        durationText = itemView.findViewById(R.id.duration);
        placeHolder = itemView.findViewById(R.id.place_holder);
        playStateView = itemView.findViewById(R.id.play_state);
        statusIcon = this.itemView.findViewById(R.id.status);
        // Rotates the icon a full turn about its own centre once per second at constant speed,
        // repeating until cancelled; fillAfter holds the last angle if it ends.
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
        AudioMessage audioMessage = (AudioMessage) message;
        durationText.setText(formatDuration(audioMessage.getDuration()));
        // Same scale as the incoming holder: a duration of 10 at density 2 gives a 100 px
        // placeholder.
        placeHolder.getLayoutParams().width = (int) (audioMessage.getDuration() * placeHolder.getContext().getResources().getDisplayMetrics().density * 5);
        if (audioMessage.isPlayed()) {
            playStateView.setImageResource(R.drawable.voice_playing_outcoming);
            ((AnimationDrawable) playStateView.getDrawable()).start();
        } else {
            // Stops the old animation before the static frame replaces it, because the view no
            // longer refers to it afterwards.
            if (playStateView.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) playStateView.getDrawable()).stop();
            }
            playStateView.setImageResource(R.drawable.v_anim3_outcoming);
        }

        if (listener != null) {
            this.bubble.setClickable(true);
            this.bubble.setOnClickListener(v -> handleBubbleClick(message, v));
        }

        // Click state is cleared first because the holder is reused; a view that last showed a
        // failed message would otherwise keep its resend handler.
        statusIcon.setClickable(false);
        statusIcon.setOnClickListener(null);
        // Statuses other than these three leave the icon's image, visibility and animation as the
        // previous bind left them.
        switch (message.getStatus()) {
            case SENDING:
                statusIcon.setImageResource(R.drawable.ic_status_in_progress);
                statusIcon.startAnimation(spinAnimation);
                statusIcon.setVisibility(View.VISIBLE);
                break;
            case SENT:
                // cancel is called only on an animation that has started, which happens when this
                // holder showed a sending message before.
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

    /**
     * Same split at 60 as the incoming holder: 130 gives 2'10''.
     */
    private String formatDuration(long duration) {
        if (duration <= 0) {
            return "0''";
        } else {
            long m = duration / 60;
            if (m < 1) {
                return String.format(Locale.getDefault(), "%d''", duration);
            } else {
                return String.format(Locale.getDefault(), "%d'%d''", m, duration - m * 60);
            }
        }
    }
}

/*
 * Shows an incoming voice message in a chatkit text bubble. It has a duration label, a placeholder
 * whose width grows with the duration, and a play-state icon that animates while the message is
 * marked played. Taps on the bubble go to the MessageActionListener passed as payload, when one
 * was given.
 */
package com.bralevex.app.message.holder;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevex.app.R;
import com.bralevex.app.message.model.AudioMessage;
import com.bralevex.app.message.model.Message2;

import java.util.Locale;

public class AudioMessageViewHolder extends com.stfalcon.chatkit.messages.MessageHolders.IncomingTextMessageViewHolder<Message2> {
    private TextView durationText;
    private View placeHolder;
    private ImageView playStateView;

    /**
     * Stays null when no payload is given, and then the bubble gets no click handler.
     */
    private MessageActionListener listener;

    public AudioMessageViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    public AudioMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        bindViews(itemView);
    }

    /**
     * When payload is set it must implement MessageActionListener, or the cast throws
     * ClassCastException.
     */
    private void bindViews(View itemView) {
        if (this.payload != null) {
            listener = (MessageActionListener) this.payload;
        }

        durationText = itemView.findViewById(R.id.duration);
        placeHolder = itemView.findViewById(R.id.place_holder);
        playStateView = itemView.findViewById(R.id.play_state);
    }

    @Override
    public void onBind(Message2 message) {
        super.onBind(message);
        AudioMessage audioMessage = (AudioMessage) message;
        durationText.setText(formatDuration(audioMessage.getDuration()));
        // Width is duration × density × 5 px, truncated to int: a duration of 10 at density 2
        // gives 100 px.
        placeHolder.getLayoutParams().width = (int) (audioMessage.getDuration() * placeHolder.getContext().getResources().getDisplayMetrics().density * 5);
        if (audioMessage.isPlayed()) {
            playStateView.setImageResource(R.drawable.voice_playing_incoming);
            ((AnimationDrawable) playStateView.getDrawable()).start();
        } else {
            // The old animation is stopped before its drawable is replaced, because after
            // setImageResource the view no longer holds it.
            if (playStateView.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) playStateView.getDrawable()).stop();
            }
            playStateView.setImageResource(R.drawable.v_anim3_incoming);
        }

        if (listener != null) {
            this.bubble.setClickable(true);
            this.bubble.setOnClickListener(v -> handleClick(message, v));
        }
    }

    private void handleClick(Message2 message, View view) {
        listener.onBubbleClicked(message);
    }

    private String formatDuration(long duration) {
        // Splits the value at 60. For example, 45 gives 45'', 75 gives m = 1 and 1'15'', and 0 or
        // a negative value gives 0''.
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

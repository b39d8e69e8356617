// Stand-in for AudioRecordButton, audio.recorder.widget (not served by Maven Central): only the members this app calls.
package audio.recorder.widget;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import java.util.Locale;

/**
 * Hold to talk: pressing calls onRecordStart, releasing calls onRecordFinish, or onRecordCancel
 * when released after sliding up off the button (or when the touch is cancelled). The button
 * records nothing itself; the caller records between these calls and tells the button with
 * onRecordingStart() and onRecordingTick(), which show the elapsed time.
 */
public class AudioRecordButton extends Button {

    private static final String HOLD_TO_TALK = "Hold to talk";
    private static final String RELEASE_TO_SEND = "Release to send";
    private static final String RELEASE_TO_CANCEL = "Release to cancel";

    private AudioRecordingCallback audioRecordingCallback;
    private boolean pressed;
    private boolean cancelling;
    private long recordingStart = -1;

    public AudioRecordButton(Context context) {
        super(context);
        setText(HOLD_TO_TALK);
    }

    public void setAudioRecordingCallback(AudioRecordingCallback audioRecordingCallback) {
        this.audioRecordingCallback = audioRecordingCallback;
    }

    /** The caller has started recording. */
    public void onRecordingStart() {
        recordingStart = SystemClock.uptimeMillis();
        updateText();
    }

    /** Refreshes the elapsed time while recording. */
    public void onRecordingTick() {
        updateText();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                cancelling = false;
                recordingStart = -1;
                setPressed(true);
                updateText();
                if (audioRecordingCallback != null) {
                    audioRecordingCallback.onRecordStart();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressed) {
                    boolean outside = event.getY() < -getHeight();
                    if (outside != cancelling) {
                        cancelling = outside;
                        updateText();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    boolean cancel = cancelling || event.getActionMasked() == MotionEvent.ACTION_CANCEL;
                    pressed = false;
                    cancelling = false;
                    recordingStart = -1;
                    setPressed(false);
                    updateText();
                    if (audioRecordingCallback != null) {
                        if (cancel) {
                            audioRecordingCallback.onRecordCancel();
                        } else {
                            audioRecordingCallback.onRecordFinish();
                        }
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void updateText() {
        if (!pressed) {
            setText(HOLD_TO_TALK);
        } else if (cancelling) {
            setText(RELEASE_TO_CANCEL);
        } else if (recordingStart >= 0) {
            long seconds = (SystemClock.uptimeMillis() - recordingStart) / 1000;
            setText(String.format(Locale.ROOT, "%s %d:%02d", RELEASE_TO_SEND, seconds / 60, seconds % 60));
        } else {
            setText(RELEASE_TO_SEND);
        }
    }

    public interface AudioRecordingCallback {
        void onRecordStart();

        void onRecordFinish();

        void onRecordCancel();
    }
}

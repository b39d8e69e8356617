// Stand-in for AudioRecordButton, voice.recorder.widget (not served by Maven Central): only the members this app calls.
package voice.recorder.widget;

import android.content.Context;

/**
 * The same hold-to-talk button as audio.recorder.widget's, under this package's names for telling
 * it that recording has started and for refreshing the elapsed time.
 */
public class AudioRecordButton extends audio.recorder.widget.AudioRecordButton {

    public AudioRecordButton(Context context) {
        super(context);
    }

    public void showRecording() {
        onRecordingStart();
    }

    public void updateRecording() {
        onRecordingTick();
    }
}

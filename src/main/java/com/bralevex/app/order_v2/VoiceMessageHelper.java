/*
 * Wraps one MediaPlayer that streams voice clips and one MediaRecorder that records the microphone
 * to a file. play resets the player and prepares it asynchronously. When preparation finishes, the
 * listener's onStart runs and playback begins; when a clip ends naturally, onStop runs.
 * startRecording and stopRecording are meant to be called as a pair and leave the recorder reset
 * for the next use. release frees both objects and sets them to null, so no other method may be
 * called afterwards.
 */
package com.bralevex.app.order_v2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceMessageHelper {

    private MediaPlayer player;
    private MediaRecorder recorder;
    private Context context;
    /**
     * True only between a successful start and the next stopRecording or release.
     */
    private AtomicBoolean recording = new AtomicBoolean(false);
    private PlaybackListener listener;

    public VoiceMessageHelper(Context context) {
        this.context = context;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this::onPrepared);
        this.player.setOnCompletionListener(this::onCompletion);

        this.recorder = new MediaRecorder();
    }

    /**
     * The listener is told before playback starts, so its refresh can already show the playing
     * state.
     */
    private void onPrepared(final MediaPlayer mediaPlayer) {
        if (listener != null) {
            listener.onStart();
        }
        player.start();
    }

    /**
     * Runs only when a clip finishes on its own; stopping for a new clip in play does not call
     * onStop.
     */
    private void onCompletion(final MediaPlayer mediaPlayer) {
        if (listener != null) {
            listener.onStop();
        }
    }

    public void play(String url) {
        if (player.isPlaying()) {
            player.stop();
        }

        try {
            // reset returns the player to its idle state, which setDataSource requires, whether it
            // was stopped, finished or never used.
            player.reset();
            Map<String, String> headers = new HashMap<>();
            // Every stream request carries this Referer header.
            headers.put("Referer", "pics.example");
            player.setDataSource(context, Uri.parse(url), headers);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startRecording(String outputFile) {
        // MediaRecorder needs the source before the output format, and the format before the
        // encoder and output file. The settings ask for 44100 Hz stereo AAC at 96000 * 4 = 384000
        // bits per second.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(96000 * 4);
        recorder.setAudioChannels(2);
        recorder.setOutputFile(outputFile);
        try {
            recorder.prepare();
            recorder.start();
            recording.set(true);
        } catch (IOException e) {
            e.printStackTrace();
            // Resetting after a failed prepare lets the next startRecording configure the recorder
            // from scratch.
            recorder.reset();
        }
    }

    public void stopRecording() {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio has been received yet, as after a very short press.
            e.printStackTrace();
        }
        // Reset after stop so the recorder can be configured again for the next recording.
        recorder.reset();
        recording.set(false);
    }

    public boolean isRecording() {
        return recording.get();
    }

    public void setListener(final PlaybackListener listener) {
        this.listener = listener;
    }

    public void release() {
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        player = null;
        recorder.release();
        recorder = null;
        recording.set(false);
        context = null;
    }

    public interface PlaybackListener {
        void onStart();

        void onStop();
    }
}

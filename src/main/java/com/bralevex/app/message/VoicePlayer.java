/*
 * Plays audio messages one at a time and records voice clips to a file. play resets the single
 * MediaPlayer and prepares it asynchronously; onPrepared marks the message as played, posts a bus
 * update and starts it, and completion or a switch to another message clears the flag and posts
 * again. Recording configures the recorder from scratch on every start, because each stop or
 * failure resets it. After release both fields are null, so the object must not be used again.
 */
package com.bralevex.app.message;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.bralevex.app.message.model2.MessageEntry;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.message.model.AudioMessage;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoicePlayer {
    public VoicePlayer() {
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this::onPrepared);
        player.setOnCompletionListener(this::onCompletion);
        recorder = new MediaRecorder();
    }

    private void onPrepared(MediaPlayer mediaPlayer) {
        currentMessage.setPlayed(true);
        BusType.MESSAGE.getBus().post(new MessageEntry(currentMessage));
        player.start();
    }

    private void onCompletion(MediaPlayer mediaPlayer) {
        currentMessage.setPlayed(false);
        BusType.MESSAGE.getBus().post(new MessageEntry(currentMessage));
    }

    public void play(AudioMessage message) {
        // Before switching, the previous message gets its flag cleared and an update posted, so
        // its view stops showing playback.
        if (player.isPlaying()) {
            player.stop();
            this.currentMessage.setPlayed(false);
            BusType.MESSAGE.getBus().post(new MessageEntry(currentMessage));
        }
        currentMessage = message;
        try {
            // reset returns the player to the idle state, the only state in which setDataSource is
            // accepted.
            player.reset();
            player.setDataSource(message.getPath());
            // Returns at once; playback starts in onPrepared and not here.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startRecording(String path) {
        // Every setting is repeated on each call because reset clears them; the audio source and
        // output format must be set before the encoder.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(44100);
        // 96000 × 4 gives 384000 bits per second for the two-channel, 44100 Hz AAC stream.
        recorder.setAudioEncodingBitRate(96000 * 4);
        recorder.setAudioChannels(2);
        recorder.setOutputFile(path);
        try {
            recorder.prepare();
            recorder.start();
            recording.set(true);
        } catch (IOException e) {
            e.printStackTrace();
            // Resetting after a failed prepare leaves the recorder idle, ready for the next
            // startRecording.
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
        // Reset runs whether or not stop threw, so the next recording always starts from idle.
        recorder.reset();
        recording.set(false);
    }

    public boolean isRecording() {
        return recording.get();
    }

    public void release() {
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        // Both player and recorder are null from here on, so any later call fails.
        player = null;
        currentMessage = null;

        recorder.release();
        recorder = null;
        recording.set(false);
    }

    private AudioMessage currentMessage;
    private AtomicBoolean recording = new AtomicBoolean(false);
    private MediaPlayer player = new MediaPlayer();
    private MediaRecorder recorder;
}

/*
 * Records a short back-camera video while the record button is held and returns the file path to
 * the caller. A long press starts recording into a new timestamped .mp4 file and starts a handler
 * loop that advances the button's progress every 50 ms; releasing or reaching the maximum stops
 * the recorder and swaps the recording controls for undo and confirm. Undo deletes the file and
 * restores the controls; confirm returns the path in the "video_path" result extra. The preview
 * and recorder are built on resume once camera and audio permissions are granted, and torn down on
 * pause.
 */
package com.bralevex.app.widget;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daasuu.camerarecorder.LensFacing;
import com.bralevex.app.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoRecorderActivity extends BaseActivity {

    public static final String TAG = "VideoRecorderActivity";

    private com.daasuu.camerarecorder.CameraRecorder recorder;
    private GLSurfaceView glSurfaceView;
    private TextView tipText;
    private RecordedButton recordButton;
    private View buttonContainer;
    private ImageView backButton;
    private ImageView undoButton;
    private ImageView confirmButton;
    /**
     * Milliseconds recorded so far, in the same unit as the button's max; it grows by 50 each
     * handler tick and is zeroed on lift.
     */
    private int progress;
    /**
     * Read by ProgressHandler on every tick; once true, the tick loop stops re-posting.
     */
    private boolean isLifted;

    /**
     * Holds the activity only through a weak reference, so a pending progress message does not
     * keep a finished activity reachable.
     */
    private ProgressHandler progressHandler = new ProgressHandler(this);

    /**
     * Absolute path of the current or last recording; null before the first recording and after
     * releaseRecorder discards an unfinished one.
     */
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_recorder);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        tipText = findViewById(R.id.video_record_tip);
        recordButton = findViewById(R.id.record_button);
        // One minute in milliseconds, the same unit that progress counts in.
        recordButton.setMax(60 * 1000);
        recordButton.setOnGestureListener(new RecordedButton.GestureListener() {

            @Override
            public void onLongClick() {
                isLifted = false;
                backButton.setVisibility(View.GONE);
                recordButton.startRecord();
                startRecording();
                // Starts the progress loop. Each message adds 50 and posts the next one 50 ms
                // later, so progress roughly follows elapsed time in milliseconds.
                progressHandler.sendEmptyMessageDelayed(0, 50);
            }

            @Override
            public void onClick() {

            }

            @Override
            public void onLift() {
                Log.i(TAG, "[onLift]");
                // Once stopped, the file at videoPath holds the take that undo deletes or confirm
                // returns.
                if (recorder.isStarted()) {
                    recorder.stop();
                }
                // The progress loop ends at its next tick.
                isLifted = true;
                recordButton.stopRecord();
                recordButton.setProgress(0);
                progress = 0;
                tipText.setVisibility(View.INVISIBLE);
                // Hides the recording controls and shows the undo/confirm pair; onUndoClick
                // reverses exactly these visibility changes.
                recordButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                buttonContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onOver() {
                // The one-minute maximum ends the recording as a release does.
                onLift();
            }
        });

        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this::onBackClick);

        buttonContainer = findViewById(R.id.button_container);
        undoButton = findViewById(R.id.undo_button);
        confirmButton = findViewById(R.id.confirm_button);
        undoButton.setOnClickListener(this::onUndoClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    private void onBackClick(View view) {
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        finish();
    }

    private void onUndoClick(View view) {
        // Relies on videoPath being set by a recording; this button is only visible after onLift.
        File file = new File(videoPath);
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        buttonContainer.setVisibility(View.GONE);
        tipText.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);
    }

    private void onConfirmClick(View view) {
        Intent intent = new Intent();
        // The caller reads the recorded file's absolute path from this extra.
        intent.putExtra("video_path", videoPath);
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The recorder is built only when both camera and microphone are granted. Otherwise only
        // the missing permissions are requested under code 0, and onRequestPermissionsResult
        // handles the answer.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
            initRecorder();
        } else {
            List<String> permissions = new ArrayList<>();
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            String[] permissionArray = new String[permissions.size()];
            permissions.toArray(permissionArray);
            android.support.v4.app.ActivityCompat.requestPermissions(this, permissionArray, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Release is gated by the same check as building in onResume; releaseRecorder also returns
        // early when nothing was built.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
            releaseRecorder();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 matches the request from onResume. An empty grantResults array leaves flag true
        // and also leads to recreate.
        if (requestCode == 0) {
            boolean flag = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    flag = false;
                    break;
                }
            }

            if (flag) {
                // The recreated activity runs onResume again, which now finds both permissions
                // granted and builds the recorder.
                recreate();
            } else {
                finish();
            }
        }
    }

    /**
     * Adds a new GLSurfaceView on each call and builds recorder on it. releaseRecorder
     * releases both and nulls the fields.
     */
    private void initRecorder() {
        // A fresh preview view is added on each call; when onPause releases, the old one is
        // removed, so the container holds one preview at a time.
        glSurfaceView = new GLSurfaceView(this);
        FrameLayout container = findViewById(R.id.video_recorder_container);
        container.addView(glSurfaceView);
        // Back camera with a 360 x 640 video size.
        recorder = new com.daasuu.camerarecorder.CameraRecorderBuilder(this, glSurfaceView)
                .lensFacing(LensFacing.BACK)
                .videoSize(360, 640)
                .build();
    }

    /**
     * Nulling both fields makes a second call a no-op and lets onResume build fresh ones. In the
     * recorder.isStarted() branch the file at videoPath is deleted and the path cleared.
     */
    private void releaseRecorder() {
        // Both fields are null before the first initRecorder and after a release.
        if (glSurfaceView != null && recorder != null) {
            // The GL view is paused before the recorder that draws into it is released.
            glSurfaceView.onPause();
            if (recorder.isStarted()) {
                // A recording still running when the activity pauses is stopped and its file
                // deleted, so an unfinished take is never returned.
                recorder.stop();
                if (!TextUtils.isEmpty(videoPath)) {
                    File file = new File(videoPath);
                    if (file.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                    videoPath = null;
                }
            }
            recorder.release();
            recorder = null;
            ((FrameLayout) findViewById(R.id.video_recorder_container)).removeView(glSurfaceView);
            glSurfaceView = null;
        }
    }

    public void startRecording() {
        // Files go under the app's external "video" directory, which mkdirs creates on first use.
        File externalCacheDir = getExternalFilesDir("video");
        if (!externalCacheDir.exists()) {
            externalCacheDir.mkdirs();
        }
        // The millisecond timestamp gives each take its own file name.
        File file = new File(externalCacheDir, System.currentTimeMillis() + ".mp4");
        videoPath = file.getAbsolutePath();
        recorder.start(videoPath);
    }

    /**
     * Runs the progress ticks on the looper of the thread that created the activity, so it updates
     * the button directly.
     */
    private static class ProgressHandler extends Handler {

        private WeakReference<VideoRecorderActivity> activityRef;

        public ProgressHandler(VideoRecorderActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoRecorderActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.what == 0) {
                    // Once lifted, the message is dropped without re-posting, which ends the loop;
                    // the next long press starts a new one.
                    if (!activity.isLifted) {
                        activity.progress += 50;
                        activity.recordButton.setProgress(activity.progress);
                        sendEmptyMessageDelayed(0, 50);
                    }
                }
            }
        }
    }
}

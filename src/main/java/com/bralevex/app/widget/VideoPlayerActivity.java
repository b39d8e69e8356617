/*
 * Plays a video full screen from the Uri in the "video_uri" extra, with standard media controls.
 * Playback follows the activity lifecycle: it starts on each resume, pauses on pause and stops on
 * destroy. If the extra is absent, videoView stays null, every lifecycle hook skips it and the
 * layout shows without playback.
 */
package com.bralevex.app.widget;

import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bralevex.app.R;

import java.util.HashMap;
import java.util.Map;

public class VideoPlayerActivity extends BaseActivity {
    private VideoView videoView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Uri data = getIntent().getParcelableExtra("video_uri");

        if (data != null) {
            videoView = findViewById(R.id.video_view);
            Map<String, String> headers = new HashMap<>();
            // This map is passed as request headers with the video Uri and carries a fixed Referer
            // value.
            headers.put("Referer", "media.example");
            videoView.setVideoURI(data, headers);
            MediaController mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);
            // Links the controller to this VideoView so its play, pause and seek buttons act on
            // it.
            mediaController.setMediaPlayer(videoView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            // Runs on every resume, so playback continues after the activity comes back from the
            // background.
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }
}

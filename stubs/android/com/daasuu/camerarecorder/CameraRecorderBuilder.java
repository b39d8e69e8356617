// Stand-in for CameraRecorder-android (not served by Maven Central): only the members this app calls.
package com.daasuu.camerarecorder;

import android.app.Activity;
import android.opengl.GLSurfaceView;

/**
 * Sets up a recorder that previews into the given GLSurfaceView. The stand-in has no camera or
 * encoder, so the lens and the video size are accepted and not used.
 */
public class CameraRecorderBuilder {

    private final GLSurfaceView glSurfaceView;

    public CameraRecorderBuilder(Activity activity, GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
    }

    public CameraRecorderBuilder lensFacing(LensFacing lensFacing) {
        return this;
    }

    public CameraRecorderBuilder videoSize(int width, int height) {
        return this;
    }

    public CameraRecorder build() {
        return new CameraRecorder(glSurfaceView);
    }
}

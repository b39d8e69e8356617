// Stand-in for CameraRecorder-android (not served by Maven Central): only the members this app calls.
package com.daasuu.camerarecorder;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for a camera and a video encoder: the preview is a black GLSurfaceView, and a
 * recording, written at the path given to start(), is the stream of what the camera and the
 * microphone take in: the scene set by the host (a test), else a small placeholder (an MP4 header
 * with no tracks).
 */
public class CameraRecorder {

    private static volatile byte[] scene;

    /** The encoded stream that recordings hold from now on; null for the placeholder. */
    public static void setScene(byte[] stream) {
        scene = stream;
    }

    /** "ftyp" box: isom, minor version 0x200, compatible isom and mp41 */
    private static final byte[] PLACEHOLDER = {
            0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    private boolean started;

    CameraRecorder(GLSurfaceView glSurfaceView) {
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                GLES20.glClearColor(0f, 0f, 0f, 1f);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
    }

    /** Starts recording to filePath. */
    public void start(String filePath) {
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            byte[] seen = scene;
            out.write(seen != null ? seen : PLACEHOLDER);
            started = true;
        } catch (IOException e) {
            throw new RuntimeException("Cannot record to " + filePath, e);
        }
    }

    public void stop() {
        started = false;
    }

    public void release() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }
}

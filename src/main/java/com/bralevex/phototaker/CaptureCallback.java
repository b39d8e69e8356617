package com.bralevex.phototaker;

import android.hardware.camera2.CameraCaptureSession;

/**
 * Callback of the repeating preview request; the preview frames need no handling.
 */
class CaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final CameraActivity activity;

    CaptureCallback(CameraActivity activity) {
        this.activity = activity;
    }
}

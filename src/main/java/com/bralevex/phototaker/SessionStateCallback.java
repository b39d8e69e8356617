/*
 * Passes the capture session's configuration result back to CameraActivity. On success the session
 * is stored in the activity's shared field and a repeating preview request is started from the
 * activity's builder, with callbacks on its background handler. On failure the result is only
 * logged.
 */
package com.bralevex.phototaker;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;

/**
 * Keeps the configured session in the activity and starts the repeating preview request on it.
 */
class SessionStateCallback extends CameraCaptureSession.StateCallback {
    private final CameraActivity activity;

    SessionStateCallback(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        // Stored before the request starts, so the activity holds the session even when
        // setRepeatingRequest throws.
        activity.captureSession = session;
        try {
            // Set before build(), because the built request copies the builder's values at that
            // moment.
            activity.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            session.setRepeatingRequest(activity.previewRequestBuilder.build(), activity.captureCallback, activity.backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        Log.e(CameraActivity.TAG, "preview session configuration failed");
    }
}

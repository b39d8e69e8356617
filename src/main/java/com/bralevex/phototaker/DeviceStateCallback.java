/*
 * Reacts to camera device state changes for CameraActivity. An opened device is handed to the
 * activity to build its preview session. If that fails, or the device is disconnected or reports
 * an error, the device is closed.
 */
package com.bralevex.phototaker;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.util.Log;

/**
 * Starts the preview session once the camera is open, and closes the camera when it is lost.
 */
class DeviceStateCallback extends CameraDevice.StateCallback {
    private final CameraActivity activity;

    DeviceStateCallback(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOpened(CameraDevice camera) {
        try {
            // A CameraAccessException here would leave the device open but unused, so it is closed
            // in the catch.
            activity.createPreviewSession(camera);
        } catch (CameraAccessException e) {
            Log.e(CameraActivity.TAG, "could not create preview session", e);
            camera.close();
        }
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
        camera.close();
    }

    @Override
    public void onError(CameraDevice camera, int error) {
        Log.e(CameraActivity.TAG, "camera error " + error);
        camera.close();
    }
}

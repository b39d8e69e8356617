package com.bralevex.phototaker;

/**
 * Gives the take-photo button the focus, so a hardware key or remote shutter presses it.
 */
class TakePhotoRunnable implements Runnable {
    private final CameraActivity activity;

    TakePhotoRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.takePhotoButton.requestFocusFromTouch();
    }
}

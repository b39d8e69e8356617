package com.bralevex.phototaker;

import android.widget.Button;

/**
 * Gives the confirm button the focus once the confirm screen is shown.
 */
class ConfirmButtonRunnable implements Runnable {
    private final ConfirmActivity activity;
    private final Button button;

    ConfirmButtonRunnable(ConfirmActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void run() {
        button.requestFocusFromTouch();
    }
}

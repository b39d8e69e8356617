package com.bralevex.phototaker;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Opens the soft keyboard on the code field once the screen is shown.
 */
class ShowKeyboardRunnable implements Runnable {
    private final TitleActivity activity;

    ShowKeyboardRunnable(TitleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(activity.codeInput, InputMethodManager.SHOW_IMPLICIT);
    }
}

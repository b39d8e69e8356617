package com.bralevex.phototaker;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * After a finished photo set: the cleared code field takes the focus and the keyboard opens for
 * the next code.
 */
class ResetFieldRunnable implements Runnable {
    private final TitleActivity activity;

    ResetFieldRunnable(TitleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.codeInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(activity.codeInput, InputMethodManager.SHOW_IMPLICIT);
    }
}

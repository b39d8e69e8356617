package com.bralevex.app.widget;

import android.support.v4.app.f;
import android.view.KeyEvent;
import android.view.View;

/**
 * Subclasses implement onBackKey; returning true consumes the back key.
 */
public abstract class BackKeyFragment extends f {

    @Override
    public void r() {
        super.r();
        bindKeyListener();
    }

    private void bindKeyListener() {
        // The view from p() must be focusable and focused to receive key events.
        p().setFocusableInTouchMode(true);
        p().requestFocus();
        p().setOnKeyListener(this::handleKey);
    }

    private boolean handleKey(View view, int keyCode, KeyEvent event) {
        // Only key-up is handled, so each press triggers onBackKey once.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            return onBackKey();
        }
        return false;
    }

    protected abstract boolean onBackKey();
}

/*
 * Gives fragments a back-key hook: on every resume the root view is made focusable, focused and
 * given a key listener that sends a released back key to the subclass's onBackKey, whose return
 * value says whether the event was consumed.
 */
package com.bralevex.app.widget;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

public abstract class BackKeyFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        // Binding here rather than once means focus is requested again each time the fragment
        // returns to the foreground; getView() must be non-null by now.
        bindKeyListener();
    }

    private void bindKeyListener() {
        // The view from getView() must be focusable and focused to receive key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(this::handleKey);
    }

    private boolean handleKey(View view, int keyCode, KeyEvent event) {
        // Only ACTION_UP matches, so onBackKey runs once per press while the down event is
        // reported as unhandled.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            return onBackKey();
        }
        return false;
    }

    protected abstract boolean onBackKey();
}

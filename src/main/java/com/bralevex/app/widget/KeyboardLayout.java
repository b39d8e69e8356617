/*
 * Guesses whether the soft keyboard is showing by comparing the bottom of the window's visible
 * frame with the display height on every global layout pass. It stores the result for the getters
 * and reports each pass to an optional listener.
 */
package com.bralevex.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class KeyboardLayout extends FrameLayout {

    public interface KeyboardListener{
        void onKeyboardVisibilityChanged(boolean keyboardVisible, int keyboardHeight);
    }

    private boolean keyboardVisible = false;
    /**
     * Updated only while the keyboard is judged visible, so it keeps the last height after the
     * keyboard hides.
     */
    private int keyboardHeight = 0;
    private KeyboardListener keyboardListener;

    public KeyboardLayout(Context context) {
        this(context, null);
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ViewTreeObserver observer = getViewTreeObserver();
        // Registered once per instance; it runs on every layout pass of the whole view tree.
        observer.addOnGlobalLayoutListener(new GlobalLayoutListener());
    }

    public void setKeyboardListener(KeyboardListener l){
        this.keyboardListener = l;
    }

    public KeyboardListener getKeyboardListener(){
        return keyboardListener;
    }

    public boolean isKeyboardVisible(){
        return keyboardVisible;
    }

    public int getKeyboardHeight(){
        return keyboardHeight;
    }

    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{
        Rect visibleFrame = new Rect();
        int displayHeight = 0;

        private int getDisplayHeight(){
            // The display height is read from the WindowManager on first use and cached after
            // that.
            if(displayHeight > 0)
                return displayHeight;

            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            displayHeight = wm.getDefaultDisplay().getHeight();
            return displayHeight;
        }

        @Override
        public void onGlobalLayout() {
            KeyboardLayout.this.getWindowVisibleDisplayFrame(visibleFrame);
            int screenHeight = getDisplayHeight();

            int heightDifference = screenHeight - visibleFrame.bottom;
            // if keyboard is currently visible
            boolean visible;
            // The keyboard counts as visible when the gap is more than a fifth of the display.
            // With a display of 1920, the threshold is 384, so a visible bottom of 1100 gives a
            // gap of 820, which means visible with a height of 820.
            if(Math.abs(heightDifference) > screenHeight / 5){
                visible = true;
                keyboardHeight = heightDifference;
            }else{
                visible = false;
            }
            keyboardVisible = visible;
            // The listener is called on every layout pass, even when visibility has not changed,
            // and gets the raw difference rather than the stored height.
            if(keyboardListener != null)
                keyboardListener.onKeyboardVisibilityChanged(visible, heightDifference);
        }
    }
}

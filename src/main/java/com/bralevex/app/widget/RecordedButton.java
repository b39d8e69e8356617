/*
 * Turns raw touch events into four callbacks and draws the recording state. ACTION_DOWN schedules
 * a delayed runnable. If it runs before the finger lifts, longPressed is set and onLongClick
 * fires, so ACTION_UP then reports onLift instead of onClick. Recording and progress are driven
 * from outside through startRecord, stopRecord and setProgress; a long press does not start
 * recording by itself. startRecord re-arms the one-time onOver report, which setProgress fires
 * when progress first reaches max.
 */
package com.bralevex.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Press-and-hold record button: a round button that grows while recording and draws the progress
 * (0..max) as an arc around it. A short tap reports onClick; holding past the long-press timeout
 * reports onLongClick, and releasing after that reports onLift. Reaching max reports onOver once.
 */
public class RecordedButton extends View {

    public interface GestureListener {
        void onLongClick();

        void onClick();

        void onLift();

        void onOver();
    }

    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    private GestureListener gestureListener;
    private int max = 100;
    private int progress;
    private boolean recording;
    private boolean longPressed;
    private boolean overReported;

    /**
     * One stored instance, so removeCallbacks cancels exactly the runnable that was posted.
     */
    private final Runnable longPressRunnable = this::onLongPress;

    public RecordedButton(Context context) {
        this(context, null);
    }

    public RecordedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buttonPaint.setColor(0xFFFFFFFF);
        progressPaint.setColor(0xFF43A047);
        progressPaint.setStyle(Paint.Style.STROKE);
        // A 6 dp stroke, for example 18 px at density 3.0.
        progressPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        setClickable(true);
    }

    public void setOnGestureListener(GestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // With max 100, progress 100 and then 105 fire onOver only once; a max of 0 never fires
        // it.
        if (progress >= max && max > 0 && !overReported) {
            overReported = true;
            if (gestureListener != null) {
                gestureListener.onOver();
            }
        }
        invalidate();
    }

    public void startRecord() {
        recording = true;
        // Cleared so each new recording can report onOver again.
        overReported = false;
        invalidate();
    }

    public void stopRecord() {
        recording = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                longPressed = false;
                // Uses the system long-press timeout; if the finger lifts sooner, ACTION_UP
                // removes the runnable and the touch counts as a click.
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressRunnable);
                if (gestureListener != null) {
                    if (longPressed) {
                        gestureListener.onLift();
                    } else {
                        gestureListener.onClick();
                    }
                }
                longPressed = false;
                return true;
            // A cancelled gesture reports onLift only if the long press already fired; a cancelled
            // short tap reports nothing.
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressRunnable);
                if (longPressed && gestureListener != null) {
                    gestureListener.onLift();
                }
                longPressed = false;
                return true;
        }
        // Every action is consumed, so the view keeps receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }

    private void onLongPress() {
        longPressed = true;
        if (gestureListener != null) {
            gestureListener.onLongClick();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = progressPaint.getStrokeWidth();
        // The radius leaves room for the stroke: a 200x200 view with an 18 px stroke gives an
        // outer radius of 82, and the idle circle is 75% of that, 61.5.
        float outer = Math.min(cx, cy) - stroke;
        canvas.drawCircle(cx, cy, recording ? outer : outer * 0.75f, buttonPaint);
        if (recording && max > 0) {
            arcRect.set(cx - outer, cy - outer, cx + outer, cy + outer);
            // The sweep starts at 12 o'clock (-90 degrees) and runs clockwise, with progress
            // capped at max; 50 of 100 draws 180 degrees.
            canvas.drawArc(arcRect, -90, 360f * Math.min(progress, max) / max, false, progressPaint);
        }
    }
}

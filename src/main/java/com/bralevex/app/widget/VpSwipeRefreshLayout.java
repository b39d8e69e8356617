/*
 * Keeps a swipe-refresh layout from taking over horizontal drags, so children can handle them. On
 * each down it records the touch point. On move, once horizontal travel exceeds both the touch
 * slop and the vertical travel, it marks the gesture horizontal and declines to intercept for the
 * rest of that gesture. Up or cancel clears the mark, and every other case falls back to the
 * normal refresh interception.
 */
package com.bralevex.app.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class VpSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * System distance in pixels a touch must move before it counts as a drag, scaled for screen
     * density.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean horizontalSwipe;

    public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // Lets horizontal swipes pass to the children instead of starting a refresh
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downX = ev.getX();
                horizontalSwipe = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once decided, the rest of the gesture goes to the children without measuring
                // again.
                if (horizontalSwipe) {
                    return false;
                }
                float yMove = ev.getY();
                float xMove = ev.getX();
                // With a slop of 24, moving 30 px across and 10 px down gives 30 > 24 and 30 > 10,
                // so the gesture is horizontal. 20 px across stays undecided and goes to the
                // default interception.
                float xDiff = Math.abs(xMove - downX);
                float yDiff = Math.abs(yMove - downY);
                if (xDiff > touchSlop && xDiff > yDiff) {
                    horizontalSwipe = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                horizontalSwipe = false;
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }
}

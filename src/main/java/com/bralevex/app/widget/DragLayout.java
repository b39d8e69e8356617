/*
 * Lets the user drag one chosen child around inside a FrameLayout, always keeping it fully within
 * the layout's bounds. A ViewDragHelper does the dragging. Touches are intercepted only when they
 * land inside the view passed to setDraggableView, and no dragging happens until that view is set.
 */
package com.bralevex.app.widget;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DragLayout extends FrameLayout {

    private ViewDragHelper dragHelper;

    private View draggableView;

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Any child under the pointer can be captured; drags are limited to the draggable
                // view's area only by the bounds check in onInterceptTouchEvent.
                return true;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Keeps the child fully inside vertically: with a layout height of 1000 and a
                // child height of 200, top is held to 0..800, so a requested 850 becomes 800.
                if (top > getHeight() - child.getMeasuredHeight())
                    return getHeight() - child.getMeasuredHeight();
                else if (top < 0)
                    return 0;
                else
                    return top;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                if (left > getWidth() - child.getMeasuredWidth())
                    return getWidth() - child.getMeasuredWidth();
                else if (left < 0)
                    return 0;
                else
                    return left;
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // No settle is started, so the view stays where it was let go.
                super.onViewReleased(releasedChild, xvel, yvel);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A nonzero range lets ViewDragHelper treat movement past touch slop as a drag in
                // that direction; the actual limits come from the clamp methods.
                return 1;
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return 1;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (draggableView == null)
            return false;

        float x = ev.getX();
        float y = ev.getY();

        // The bounds are strict, so a touch exactly on the view's edge is not intercepted.
        if (x > draggableView.getLeft() && x < draggableView.getRight() &&
                y > draggableView.getTop() && y < draggableView.getBottom())
            return dragHelper.shouldInterceptTouchEvent(ev);
        else
            return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        // Returning true keeps the rest of the gesture coming to the helper.
        return true;
    }

    public void setDraggableView(View draggableView){
        this.draggableView = draggableView;
    }
}

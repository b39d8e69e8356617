/*
 * Lets a pull-to-refresh layout base its scroll-up check on a view chosen through
 * setScrollUpChild; without one it keeps the default check.
 */
package com.bralevex.app.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {

    private View scrollUpChild;
    public VerticalSwipeRefreshLayout(Context context) {
        super(context);
    }

    public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollUpChild(View scrollUpChild) {
        this.scrollUpChild = scrollUpChild;
    }

    // When a scroll-up child is set, it decides whether it can still scroll up
    @Override
    public boolean canChildScrollUp() {
        if (scrollUpChild != null) {
            // Direction -1 is upward: true while the content is scrolled away from its top, which
            // holds back the refresh gesture.
            return scrollUpChild.canScrollVertically(-1);
        } else {
            return super.canChildScrollUp();
        }
    }
}

package com.bralevex.app.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lays the items of a grid out as columns of the given width with equal gaps: before the first
 * column, between columns and after the last, and the same gap between and around the rows.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int columnWidth;

    public GridSpacingItemDecoration(int spanCount, int columnWidth) {
        this.spanCount = spanCount;
        this.columnWidth = columnWidth;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int column = position % spanCount;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        if (width <= 0) {
            width = parent.getResources().getDisplayMetrics().widthPixels;
        }
        int spacing = Math.max(0, (width - spanCount * columnWidth) / (spanCount + 1));
        int cellWidth = width / spanCount;
        // the column's left edge measured from the start of its cell
        int left = spacing + column * (columnWidth + spacing) - column * cellWidth;
        outRect.left = left;
        outRect.right = Math.max(0, cellWidth - columnWidth - left);
        outRect.top = position < spanCount ? spacing : 0;
        outRect.bottom = spacing;
    }
}

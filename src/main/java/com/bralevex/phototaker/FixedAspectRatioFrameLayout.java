/*
 * FrameLayout that fixes its own size to the aspectRatioWidth:aspectRatioHeight ratio given in
 * XML, filling the available width unless that would exceed the available height. If either ratio
 * value is missing or not positive, it measures like a normal FrameLayout.
 */
package com.bralevex.phototaker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FixedAspectRatioFrameLayout extends FrameLayout {
    private int aspectRatioWidth;
    private int aspectRatioHeight;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Both attributes default to 0, which turns the ratio off in onMeasure; the context-only
     * constructor never reads them, so it also stays off.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.FixedAspectRatioFrameLayout);
        aspectRatioWidth = typedArray.getInt(StyleableIds.FixedAspectRatioFrameLayout_aspectRatioWidth, 0);
        aspectRatioHeight = typedArray.getInt(StyleableIds.FixedAspectRatioFrameLayout_aspectRatioHeight, 0);
        typedArray.recycle();
    }

    /**
     * For a 4:3 ratio at width 1080: with height 1000, 1080*3/4 = 810 fits, giving 1080x810; with
     * height 600, 810 > 600, so width becomes 4*600/3 = 800, giving 800x600. A height size of 0
     * always takes the width-based branch, and integer division truncates.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatioWidth > 0 && aspectRatioHeight > 0) {
            int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
            int adjustHeight = measureWidth * aspectRatioHeight / aspectRatioWidth;
            if (measureHeight > 0 && adjustHeight > measureHeight) {
                int adjustWidth = aspectRatioWidth * measureHeight / aspectRatioHeight;
                super.onMeasure(MeasureSpec.makeMeasureSpec(adjustWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(adjustHeight, MeasureSpec.EXACTLY));
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

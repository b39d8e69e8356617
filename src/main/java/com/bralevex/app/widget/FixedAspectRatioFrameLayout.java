/*
 * Sizes itself to a fixed width-to-height ratio taken from XML attributes or setAspectRatio. It
 * fits that ratio into the space given by the parent, falling back to normal FrameLayout measuring
 * when either part of the ratio is not positive.
 */
package com.bralevex.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bralevex.app.AppResources.Styleable;

/** A {@link FrameLayout} that resizes itself to match a specified aspect ratio. */
public class FixedAspectRatioFrameLayout extends FrameLayout {

    /** The width to height ratio for this layout. */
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

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.FixedAspectRatioFrameLayout);
        // Width is read from styleable index 1 and height from index 0; either one defaults to 0,
        // which turns the ratio off.
        aspectRatioWidth = a.getInt(1, 0);
        aspectRatioHeight = a.getInt(0, 0);
        a.recycle();
    }

    /**
     * Set the aspect ratio for this layout.
     *
     * @param aspectRatioWidth The width component.
     * @param aspectRatioHeight The height component.
     */
    public void setAspectRatio(int aspectRatioWidth, int aspectRatioHeight) {
        this.aspectRatioWidth = aspectRatioWidth;
        // Takes effect at the next measure; no relayout is requested here.
        this.aspectRatioHeight = aspectRatioHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatioWidth <= 0 || aspectRatioHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int calculatedWidth = width;
        // Width drives the size first. For a 16:9 ratio and a width of 1080, height is 9*1080/16 =
        // 607 with integer division.
        int calculatedHeight = aspectRatioHeight * calculatedWidth / aspectRatioWidth;
        // If that height is too tall for a nonzero available height, height becomes the limit and
        // width is derived from it. With a limit of 500, width is 16*500/9 = 888.
        if(height > 0 && calculatedHeight > height) {
            calculatedHeight = height;
            calculatedWidth = aspectRatioWidth * calculatedHeight / aspectRatioHeight;
        }

        // Both sizes are forced EXACTLY, whatever the parent's original mode was.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY));
    }
}

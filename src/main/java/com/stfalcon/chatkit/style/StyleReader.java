/*
 * Base class for reading chat view style attributes. It keeps the Context, its Resources and the
 * AttributeSet for subclasses, and offers final helpers that resolve theme colors, dimensions,
 * colors and drawables from resource ids.
 */
package com.stfalcon.chatkit.style;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.bralevex.chat.R;

public abstract class StyleReader {
    protected Context context;
    protected Resources resources;
    protected AttributeSet attrs;

    protected StyleReader(Context context, AttributeSet attrs) {
        this.context = context;
        this.resources = context.getResources();
        this.attrs = attrs;
    }

    protected final int getAccentColor() {
        return obtainColor(R.attr.colorAccent);
    }

    /**
     * Resolves the attribute through obtainStyledAttributes and returns 0 when no color comes
     * back. The TypedArray is recycled before returning because the framework pools these arrays.
     */
    protected final int obtainColor(int attrId) {
        TypedValue value = new TypedValue();
        TypedArray array = context.obtainStyledAttributes(value.data, new int[]{attrId});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * Converts the dimension to whole pixels for the current display density.
     */
    protected final int getDimensionSize(int dimenResId) {
        return resources.getDimensionPixelSize(dimenResId);
    }

    protected final int getColor(int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    protected final Drawable getDrawable(int drawableResId) {
        return ContextCompat.getDrawable(context, drawableResId);
    }

    protected final Drawable loadDrawable(int drawableResId) {
        return ContextCompat.getDrawable(context, drawableResId);
    }
}

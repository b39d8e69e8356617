package com.bralevex.app.utils;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;

public class DisplayUtils {

    /**
     * Converts dp to pixels, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Same as {@link #dpToPx(Context, float)}.
     */
    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * Same as {@link #dpToPx(Context, float)} for a whole dp value.
     */
    public static int toPx(Context context, int dp) {
        return dpToPx(context, dp);
    }

    /**
     * The height of the status bar in pixels, 0 when the system does not tell it.
     */
    public static int toPx(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The string resource read as HTML, so that links and entities in it are rendered.
     */
    @SuppressWarnings("deprecation")
    public static CharSequence getText(Context context, int resId) {
        String html = context.getString(resId);
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}

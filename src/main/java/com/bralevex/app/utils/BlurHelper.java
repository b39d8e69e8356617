/*
 * Both overloads end in the second, which blurs the content frame found under android.R.id.content
 * with RenderScriptBlur and uses the window's background as the frame-clear drawable. The short
 * overload passes a radius of 16.
 */
package com.bralevex.app.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

/**
 * Sets a BlurView up to blur the activity's content behind it.
 */
public class BlurHelper {

    private static final float DEFAULT_BLUR_RADIUS = 16f;

    public static void applyBlur(Activity activity, BlurView blurView) {
        applyBlur(activity, blurView, DEFAULT_BLUR_RADIUS);
    }

    public static void applyBlur(Activity activity, BlurView blurView, float radius) {
        View decorView = activity.getWindow().getDecorView();
        ViewGroup rootView = (ViewGroup) decorView.findViewById(android.R.id.content);
        // Taken from the decor view, so the same drawable that fills the window is handed to the
        // BlurView as its frame-clear drawable.
        Drawable windowBackground = decorView.getBackground();
        blurView.setupWith(rootView)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(new RenderScriptBlur(activity))
                .setBlurRadius(radius);
    }
}

/*
 * Re-exports the generated styleable array and its two attribute indexes from R. Each index picks
 * a position inside that array when a layout's typed attributes are read.
 */
package com.bralevex.phototaker;

import com.bralevex.app.R;

/**
 * Attributes of FixedAspectRatioFrameLayout.
 */
final class StyleableIds {
    static final int[] FixedAspectRatioFrameLayout = R.styleable.FixedAspectRatioFrameLayout;
    static final int FixedAspectRatioFrameLayout_aspectRatioWidth = R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth;
    static final int FixedAspectRatioFrameLayout_aspectRatioHeight = R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight;

    private StyleableIds() {
    }
}

package com.bralevex.app;

/**
 * Resource arrays the widgets read.
 */
public final class AppResources {

    public static final class Styleable {

        /** Index 0: aspectRatioHeight, index 1: aspectRatioWidth. */
        public static final int[] FixedAspectRatioFrameLayout = R.styleable.FixedAspectRatioFrameLayout;

        private Styleable() {
        }
    }

    private AppResources() {
    }
}

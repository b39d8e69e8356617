/*
 * Re-exports three generated layout ids from the app's R class as package constants; the private
 * constructor blocks instances.
 */
package com.bralevex.phototaker;

import com.bralevex.app.R;

/**
 * Layouts of the photo taker screens.
 */
final class LayoutIds {
    static final int layout_title_activity = R.layout.layout_title_activity;
    static final int layout_camera_activity = R.layout.layout_camera_activity;
    static final int layout_confirm_activity = R.layout.layout_confirm_activity;

    private LayoutIds() {
    }
}

/*
 * Re-exports generated view ids from the app's R class as package constants for the photo taker
 * screens. The values are taken from R at build time, so renaming an id in a layout stops this
 * class compiling until it is changed here too. The private constructor blocks instances.
 */
package com.bralevex.phototaker;

import com.bralevex.app.R;

/**
 * View ids of the photo taker layouts.
 */
final class ViewIds {
    static final int edit_text = R.id.edit_text;
    static final int next_step = R.id.next_step;
    static final int texture_view = R.id.texture_view;
    static final int photo_container = R.id.photo_container;
    static final int image_view = R.id.image_view;
    static final int take_photo_button = R.id.take_photo_button;
    static final int save_photo_button = R.id.save_photo_button;
    static final int tip = R.id.tip;
    static final int confirm_photo_button = R.id.confirm_photo_button;
    static final int image_view_1 = R.id.image_view_1;
    static final int image_view_2 = R.id.image_view_2;
    static final int image_view_3 = R.id.image_view_3;
    static final int image_view_4 = R.id.image_view_4;
    static final int image_view_5 = R.id.image_view_5;

    private ViewIds() {
    }
}

/*
 * Re-exports two generated string ids from the app's R class as package constants that cannot be
 * instantiated.
 */
package com.bralevex.phototaker;

import com.bralevex.app.R;

/**
 * Strings of the photo taker screens.
 */
final class StringIds {
    static final int photo_taker_input_code = R.string.photo_taker_input_code;
    static final int photo_taker_confirm_photos = R.string.photo_taker_confirm_photos;

    private StringIds() {
    }
}

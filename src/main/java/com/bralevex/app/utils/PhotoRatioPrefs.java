package com.bralevex.app.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The width-to-height ratio feed photos are shown at: 1.0 (the default) or 1.5.
 */
public class PhotoRatioPrefs {

    private static final String KEY_PHOTO_DISPLAY_RATIO = "photo_display_ratio";

    public static float getPhotoDisplayRatio(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_PHOTO_DISPLAY_RATIO, 1.0f);
    }

    public static void setPhotoDisplayRatio(Context context, float ratio) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(KEY_PHOTO_DISPLAY_RATIO, ratio).apply();
    }
}

package com.bralevex.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The app's own settings file. "language" indexes {@link #languages} (and R.array.languages); 0 follows the system. */
public final class SettingsUtils {
    public static final List<Locale> languages = Arrays.asList(null, Locale.SIMPLIFIED_CHINESE, Locale.ENGLISH);

    private SettingsUtils() {
    }

    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getSettingsEditor(Context context) {
        return getSettings(context).edit();
    }
}

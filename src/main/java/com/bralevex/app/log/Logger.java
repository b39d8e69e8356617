package com.bralevex.app.log;

import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * The app's log: each line goes to logcat under the tag "venus" (or the given tag); crash reports
 * read back from disk at start go out at error level.
 */
public enum Logger {
    INSTANCE;

    private static final String TAG = "venus";

    private volatile boolean initialized;

    public void init() {
        initialized = true;
    }

    public static void common(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void common(String tag, Map<String, Object> params) {
        Log.i(tag, String.valueOf(params));
    }

    public static void crash(List<String> logs) {
        for (String log : logs) {
            Log.e(TAG, log);
        }
    }
}

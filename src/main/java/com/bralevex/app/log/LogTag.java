package com.bralevex.app.log;

/** Tags of structured log lines. */
public final class LogTag {
    public static final String IMAGE_SEARCH = "image_search";

    private LogTag() {
    }
}

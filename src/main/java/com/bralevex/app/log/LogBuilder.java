package com.bralevex.app.log;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the key/value pairs of one structured log line, in insertion order. */
public class LogBuilder {
    private final Map<String, Object> params = new LinkedHashMap<>();

    public static LogBuilder create() {
        return new LogBuilder();
    }

    public LogBuilder put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}

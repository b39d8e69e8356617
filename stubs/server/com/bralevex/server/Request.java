// Test/start stand-in for the app's backend (stubs/server): one HTTP request as the endpoints see it.
package com.bralevex.server;

import com.bralevex.server.Model.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/** Query parameters, headers, body and session of one request. Bad input answers code 1. */
public class Request {
    public final State state;
    public final String method;
    public final String path;
    private final HttpExchange exchange;
    private final Map<String, String> query = new HashMap<>();
    private final byte[] body;

    Request(State state, HttpExchange exchange) throws IOException {
        this.state = state;
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        this.body = exchange.getRequestBody().readAllBytes();
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A query parameter, or null. */
    public String query(String name) {
        return query.get(name);
    }

    public String queryRequired(String name) throws ApiError {
        String v = query.get(name);
        if (v == null || v.isEmpty()) {
            throw new ApiError(ApiError.BAD_REQUEST, "missing parameter " + name);
        }
        return v;
    }

    public long queryLong(String name) throws ApiError {
        try {
            return Long.parseLong(queryRequired(name).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad parameter " + name);
        }
    }

    public int queryInt(String name) throws ApiError {
        long v = queryLong(name);
        if (v != (int) v) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad parameter " + name);
        }
        return (int) v;
    }

    public byte[] bytes() {
        return body;
    }

    public String contentType() {
        return header("Content-Type");
    }

    /** The JSON body read into the given class. */
    public <T> T body(Class<T> type) throws ApiError {
        try {
            T value = state.gson.fromJson(new String(body, StandardCharsets.UTF_8), type);
            if (value == null) {
                throw new ApiError(ApiError.BAD_REQUEST, "missing body");
            }
            return value;
        } catch (JsonParseException e) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad body: " + e.getMessage());
        }
    }

    public JsonObject json() throws ApiError {
        return body(JsonObject.class);
    }

    /** The session user; 43 / 42 when the uid and v-token headers name no live token. */
    public User user() throws ApiError {
        return state.session(header("uid"), header("v-token"));
    }

    /** The session user, or null for a guest (no v-token header). */
    public User optionalUser() throws ApiError {
        return header("v-token") == null ? null : user();
    }

    /** A password as the app sends it (Base64 of the typed text) in plain text. */
    public static String password(String base64) throws ApiError {
        try {
            return new String(Base64.getDecoder().decode(base64 == null ? "" : base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ApiError(ApiError.BAD_REQUEST, "password is not Base64");
        }
    }
}

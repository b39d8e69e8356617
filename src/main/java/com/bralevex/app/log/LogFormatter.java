/*
 * responseToString builds "METHOD URL -> code message" plus the body or error body, e.g. "POST
 * <url> -> 500 Internal Server Error, error: <text>". stackTraceToString renders a throwable's
 * full trace through a PrintWriter, and the format overloads delegate to these two, one prefixing
 * the call's URL.
 */
package com.bralevex.app.log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import retrofit2.Call;
import retrofit2.Response;

/** Turns failed calls into one log line: the request, the HTTP status and the body. */
public final class LogFormatter {
    private LogFormatter() {
    }

    public static String responseToString(Response<?> response) {
        if (response == null) {
            return "response: null";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(response.raw().request().method()).append(' ')
                .append(response.raw().request().url())
                .append(" -> ").append(response.code()).append(' ').append(response.message());
        // body wins; errorBody is read only when body is null, and string() consumes its stream,
        // so it can be read once.
        if (response.body() != null) {
            builder.append(", body: ").append(response.body());
        } else if (response.errorBody() != null) {
            try {
                builder.append(", error: ").append(response.errorBody().string());
            } catch (IOException e) {
                // A failed read still yields a line, with the exception in place of the error
                // text.
                builder.append(", error body unreadable: ").append(e);
            }
        }
        return builder.toString();
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String format(Call<?> call, Response<?> response) {
        return call.request().url() + ": " + responseToString(response);
    }

    public static String format(Response<?> response) {
        return responseToString(response);
    }

    public static String format(Throwable t) {
        return stackTraceToString(t);
    }
}

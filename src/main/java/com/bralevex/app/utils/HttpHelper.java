/*
 * Splits a url's raw, still encoded query on "&" and each pair at its first "=", decoding both
 * sides as UTF-8 into a map that keeps their order.
 */
package com.bralevex.app.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHelper {

    /**
     * Returns the query parameters of the url, decoded, in their order. Returns null when the url
     * can't be parsed or has no query.
     */
    public static Map<String, String> parseQuery(String url) {
        if (url == null) {
            return null;
        }
        String query;
        try {
            query = new URI(url).getRawQuery();
        } catch (URISyntaxException e) {
            return null;
        }
        if (query == null) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<>();
        try {
            for (String pair : query.split("&")) {
                // Empty pieces, as in "a=1&&b=2", are skipped.
                if (pair.isEmpty()) {
                    continue;
                }
                // For "q=a%3Db&flag" this gives q -> "a=b" and flag -> ""; a key seen twice keeps
                // its last value.
                int index = pair.indexOf('=');
                String key = index < 0 ? pair : pair.substring(0, index);
                String value = index < 0 ? "" : pair.substring(index + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
        return params;
    }
}

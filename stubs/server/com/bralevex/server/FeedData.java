// Test/start stand-in for the app's backend (stubs/server): feed error reports and carts.
package com.bralevex.server;

import java.util.LinkedHashMap;
import java.util.Map;

/** Kept in State.feedData, read and changed under the State lock like the rest of State. */
public class FeedData {
    /** webservice/feed/FeedErrorResponseValue; state 0 = open (unfinished), 1 = done. */
    public static class ErrorReport {
        public long itemId;
        public String itemTitle, itemSize, itemCode, itemTechnique, itemComposition;
        public String reason, comment;
        public long reporter;
        public int state;
        public long modifyTime, createTime;
    }

    /** The open report of each feed, by fid (one open report a feed). */
    public final Map<Long, ErrorReport> openReports = new LinkedHashMap<>();
    /** Cart of each user: uid -> (fid -> count). */
    public final Map<Long, Map<Long, Integer>> carts = new LinkedHashMap<>();

    public Map<Long, Integer> cart(long uid) {
        return carts.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }
}

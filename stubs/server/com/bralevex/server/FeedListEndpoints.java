// Test/start stand-in for the app's backend (stubs/server): webservice/feed/FeedApi lists, detail,
// favourites and error reports, and webservice/cart/CartApi.
package com.bralevex.server;

import com.bralevex.server.FeedData.ErrorReport;
import com.bralevex.server.Model.Feed;
import com.bralevex.server.Model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.bralevex.server.StubServer.API;

/**
 * Feeds of a category a page at a time (FeedResponseValue: pList, pFlag = more left, pSize), newest
 * first: pull?category&timestamp=T gives those newer than T (T = 0: the newest page), load gives
 * those older than T; category -1 is every category. Feed info, favourites, error reports (one open
 * report a feed: a second report answers 302, update/reason changes the open one) and cart add.
 */
final class FeedListEndpoints {
    static final int PAGE_SIZE = 10;
    static final int UNFINISHED_ITEM_ERROR_EXISTS = 302;   // BaseResponse.RESPONSE_UNFINISHED_ITEM_ERROR_EXISTS

    private FeedListEndpoints() {}

    static void register(StubServer s) {
        s.get(API + "v1/feed/pull", r -> page(r, true));
        s.get(API + "v1/feed/load", r -> page(r, false));
        // Works without a session; a visitor's copy has favorited false because forViewer gets
        // null.
        s.get(API + "v1/feed/info", r -> feed(r.state, r.queryLong("fid")).forViewer(r.optionalUser()));
        s.get(API + "v1/feed/favorite", FeedListEndpoints::favorites);
        s.post(API + "v1/feed/favorite/add", r -> {
            User u = r.user();
            // feed() throws NOT_FOUND first, so an unknown fid never enters favourites; adding an
            // fid twice keeps one entry, as favorites is a set.
            u.favorites.add(feed(r.state, r.queryLong("fid")).fid);
            return null;
        });
        s.post(API + "v1/feed/favorite/remove", r -> {
            // Has no feed check, and removing an fid that is not there changes nothing.
            r.user().favorites.remove(r.queryLong("fid"));
            return null;
        });
        s.get(API + "v1/feed/error/get", r -> {
            r.user();
            // Answers null when the feed has no open report; an unknown fid gives NOT_FOUND.
            return r.state.feedData.openReports.get(feed(r.state, r.queryLong("fid")).fid);
        });
        s.post(API + "v1/feed/error/report", FeedListEndpoints::report);
        s.post(API + "v1/feed/error/update/reason", FeedListEndpoints::updateReason);
        s.post(API + "v1/cart/add", FeedListEndpoints::addToCart);
    }

    static Feed feed(State state, long fid) throws ApiError {
        Feed f = state.feeds.get(fid);
        if (f == null) {
            throw new ApiError(ApiError.NOT_FOUND, "no feed " + fid);
        }
        return f;
    }

    /**
     * Keeps createTime above the timestamp for pull and below it for load, then takes the head of
     * the newest-first list, so pull gives the newest PAGE_SIZE of the newer feeds, not those
     * nearest T. For example, 15 matching feeds give 10 in pList with pFlag true and pSize 10; 4
     * matching give all 4 with pFlag false.
     */
    private static Object page(Request r, boolean newer) throws ApiError {
        User viewer = r.optionalUser();
        long timestamp = r.queryLong("timestamp");
        List<Feed> matching = new ArrayList<>();
        for (Feed f : FeedEndpoints.newestFirst(r.state, r.queryInt("category"))) {
            if (newer ? f.createTime > timestamp : f.createTime < timestamp) {
                matching.add(f.forViewer(viewer));
            }
        }
        // Copies the subList so the answer holds its own list instead of a view into matching.
        List<Feed> page = new ArrayList<>(matching.subList(0, Math.min(PAGE_SIZE, matching.size())));
        return StubServer.map("pList", page, "pFlag", matching.size() > page.size(), "pSize", page.size());
    }

    private static Object favorites(Request r) throws ApiError {
        User u = r.user();
        List<Feed> list = new ArrayList<>();
        // Goes in the order the fids were added; fids whose feed no longer exists are skipped.
        for (long fid : u.favorites) {
            Feed f = r.state.feeds.get(fid);
            if (f != null) {
                list.add(f.forViewer(u));
            }
        }
        return list;
    }

    /**
     * Checks for a non-blank reason before checking that the feed exists, so a body failing both
     * answers the missing reason.
     */
    private static ErrorReport reportBody(Request r) throws ApiError {
        ErrorReport b = r.body(ErrorReport.class);
        if (b.reason == null || b.reason.trim().isEmpty()) {
            throw new ApiError(ApiError.BAD_REQUEST, "missing reason");
        }
        feed(r.state, b.itemId);
        return b;
    }

    private static Object report(Request r) throws ApiError {
        User u = r.user();
        ErrorReport b = reportBody(r);
        // Allows one open report a feed; a second report answers 302 until the open one is gone.
        if (r.state.feedData.openReports.containsKey(b.itemId)) {
            throw new ApiError(UNFINISHED_ITEM_ERROR_EXISTS, "an unfinished error report exists");
        }
        // Sets reporter, state and both times here, over whatever the body sent.
        b.reporter = u.uid();
        b.state = 0;
        b.createTime = b.modifyTime = System.currentTimeMillis();
        r.state.feedData.openReports.put(b.itemId, b);
        // The get cannot give null, since reportBody has already checked the feed.
        r.state.feeds.get(b.itemId).hasError = true;
        return null;
    }

    private static Object updateReason(Request r) throws ApiError {
        r.user();
        ErrorReport b = reportBody(r);
        ErrorReport open = r.state.feedData.openReports.get(b.itemId);
        if (open == null) {
            throw new ApiError(ApiError.NOT_FOUND, "no open error report of feed " + b.itemId);
        }
        // Keeps reporter, state and createTime of the open report; only these texts and modifyTime
        // change.
        open.itemTitle = b.itemTitle;
        open.itemSize = b.itemSize;
        open.itemTechnique = b.itemTechnique;
        open.itemComposition = b.itemComposition;
        open.reason = b.reason;
        open.comment = b.comment;
        open.modifyTime = System.currentTimeMillis();
        return null;
    }

    private static Object addToCart(Request r) throws ApiError {
        User u = r.user();
        long fid = feed(r.state, r.queryLong("fid")).fid;
        int count = r.queryInt("count");
        // Rejects zero and negative counts, so a cart count never goes down.
        if (count < 1) {
            throw new ApiError(ApiError.BAD_REQUEST, "count must be at least 1");
        }
        Map<Long, Integer> cart = r.state.feedData.cart(u.uid());
        // Adds to any count already in the cart: adding 2 and then 3 of one feed leaves 5.
        cart.merge(fid, count, Integer::sum);
        return null;
    }
}

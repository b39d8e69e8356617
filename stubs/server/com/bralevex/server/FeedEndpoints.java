// Test/start stand-in for the app's backend (stubs/server): webservice/feed/FeedApi endpoints.
package com.bralevex.server;

import com.bralevex.server.Model.Category;
import com.bralevex.server.Model.Feed;
import com.bralevex.server.Model.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static com.bralevex.server.StubServer.API;

/** Home page (categories with their newest feeds). */
final class FeedEndpoints {
    static final int HOMEPAGE_FEEDS_PER_CATEGORY = 8;

    private FeedEndpoints() {}

    static void register(StubServer s) {
        s.get(API + "v1/feed/visitor/homepage", r -> homepage(r.state, null));
        s.get(API + "v1/feed/homepage", r -> homepage(r.state, r.user()));
    }

    /** List of HomePageCategory: {category: FeedCategory, pList: [Feed newest first]}. */
    static Object homepage(State state, User viewer) {
        List<Object> list = new ArrayList<>();
        for (Category c : state.categories) {
            List<Feed> feeds = new ArrayList<>();
            for (Feed f : newestFirst(state, c.id)) {
                if (feeds.size() < HOMEPAGE_FEEDS_PER_CATEGORY) {
                    feeds.add(f.forViewer(viewer));
                }
            }
            list.add(StubServer.map("category", c, "pList", feeds));
        }
        return list;
    }

    /** The feeds of a category (any category when categoryId < 0), newest first. */
    static List<Feed> newestFirst(State state, int categoryId) {
        List<Feed> feeds = new ArrayList<>();
        for (Feed f : state.feeds.values()) {
            if (categoryId < 0 || f.categoryId == categoryId) {
                feeds.add(f);
            }
        }
        feeds.sort(Comparator.comparingLong((Feed f) -> f.createTime).reversed());
        return feeds;
    }
}

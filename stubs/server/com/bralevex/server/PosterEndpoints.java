// Test/start stand-in for the app's backend (stubs/server): webservice/poster/PosterApi endpoints.
package com.bralevex.server;

import com.bralevex.server.Model.Poster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static com.bralevex.server.StubServer.API;

/**
 * Posters, newest first, a page at a time (PosterResponseValue: pList, pFlag = more left, pSize).
 * pull?timestamp=T: those newer than T (T = 0: the newest page); load?timestamp=T: those older than T.
 */
final class PosterEndpoints {
    static final int PAGE_SIZE = 10;

    private PosterEndpoints() {}

    static void register(StubServer s) {
        s.get(API + "v1/poster/visitor/pull", r -> page(r.state, r.queryLong("timestamp"), true));
        s.get(API + "v1/poster/pull", r -> {
            r.user();
            return page(r.state, r.queryLong("timestamp"), true);
        });
        s.get(API + "v1/poster/load", r -> {
            r.optionalUser();
            return page(r.state, r.queryLong("timestamp"), false);
        });
    }

    static Object page(State state, long timestamp, boolean newer) {
        List<Poster> matching = new ArrayList<>();
        for (Poster p : state.posters) {
            if (newer ? p.createTime > timestamp : p.createTime < timestamp) {
                matching.add(p);
            }
        }
        matching.sort(Comparator.comparingLong((Poster p) -> p.createTime).reversed());
        List<Poster> page = new ArrayList<>(matching.subList(0, Math.min(PAGE_SIZE, matching.size())));
        return StubServer.map("pList", page, "pFlag", matching.size() > page.size(), "pSize", page.size());
    }
}

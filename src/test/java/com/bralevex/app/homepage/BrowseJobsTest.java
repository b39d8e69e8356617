/*
 * Walks the browsing paths against the stub server: the guest home page, the Discover poster list,
 * a category's Show all list and a feed's detail screen. Tests seed extra posters or feeds into
 * the server state under its lock and start the app through startMain. They then wait with settle
 * for a list to reach a given item count before acting again. Paging is driven by
 * comeToRestOnTheLastItem, which takes a list to its end and lets it go idle, and refreshing by
 * calling the fragment's onRefresh directly.
 */
package com.bralevex.app.homepage;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.database.HistoryTable2;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.feed.FeedCategory;
import com.bralevex.server.Model;
import com.bralevex.server.StubServer;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home page, Discover, Show all and the feed detail with its history row. */
public class BrowseJobsTest extends HomeTestSupport {

    @Test
    public void guestHomePageShowsCategoriesWithTheirNewestFeeds() {
        MainActivity main = startMain();
        View home = main.findViewById(R.id.fragment_container);
        // The home page is filled in asynchronously, so the first category title is awaited before
        // the rest is looked up.
        settle(() -> withText(home, "Silk") != null);
        assertNotNull(withText(home, "Cotton"));
        // newest first inside a category
        assertNotNull(feedView(home, R.id.image, 102));
        // getRootView climbs to the window's root, so findViewById returns the first title view on
        // the whole screen, which the test expects to be the newest Silk card.
        assertEquals("Silk satin", ((TextView) withText(home, "SK-102").getRootView()
                .findViewById(R.id.title)).getText().toString());
        assertNotNull(withText(home, "Cotton poplin"));
    }

    /** Posters are told apart by fid (Poster.equals). */
    private static void addPoster(long fid, String title, long createTime) {
        Model.Poster p = new Model.Poster();
        p.fid = fid;
        p.title = title;
        p.createTime = createTime;
        // picUrl is resolved through the server state's abs, and the poster list is changed under
        // the state's lock, as the other server edits in these tests are.
        synchronized (server.state()) {
            p.picUrl = server.state().abs("files/" + title + ".png");
            server.state().posters.add(p);
        }
    }

    @Test
    public void discoverShowsPostersNewestFirstRefreshesLoadsOlderAndOpensTheFeed() throws Exception {
        // Eight posters with fids 9000 to 9007 and createTime 1600000000000 to 1600000000007, so
        // the last one added is the newest of the eight.
        for (int i = 0; i < 8; i++) {
            addPoster(9000 + i, "old-poster-" + i, 1600000000000L + i);
        }
        // a cache file cut short by an interrupted write is passed over
        Files.write(new File(app.getCacheDir(), "poster.json").toPath(), "{\"code\":0,\"value\":{\"pList\":[{\"fid\":".getBytes());
        MainActivity main = startMain();
        selectTab(main, R.id.tab_bar_discover);
        DiscoverFragment discover = (DiscoverFragment) main.getSupportFragmentManager().findFragmentByTag("discover");
        RecyclerView list = discover.getView().findViewById(R.id.list_view);
        // Ten items show despite the truncated cache, and poster.json is expected to exist
        // afterwards.
        settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        assertTrue(new File(main.getCacheDir(), "poster.json").exists());

        // createTime 1800000000000 is later than the eight posters above, so a refresh should
        // bring it in: 10 becomes 11.
        addPoster(9100, "new-poster", 1800000000000L);
        discover.onRefresh();
        settle(() -> list.getAdapter().getItemCount() == 11);
        // Reaching the end of the list pulls in one more poster: 11 becomes 12.
        comeToRestOnTheLastItem(list);
        settle(() -> list.getAdapter().getItemCount() == 12);

        // the next page fails on the network: coming to rest again, once it is back, loads it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A stub server started and stopped at once leaves a URL nothing answers on; the API
        // client is initialized again after each change of the property.
        StubServer gone = StubServer.start();
        gone.stop();
        System.setProperty("bralevex.api.url", gone.url());
        ApiClient.INSTANCE.initialize(app);
        SwipeRefreshLayout refresh = discover.getView().findViewById(R.id.refresh_layout);
        comeToRestOnTheLastItem(list);
        // The failed page load ends with the refresh indicator off; the URL is then pointed back
        // at the live server.
        settle(() -> !refresh.isRefreshing());
        System.setProperty("bralevex.api.url", server.url());
        ApiClient.INSTANCE.initialize(app);
        // createTime 1500000000000 is older than the posters added above, so it comes with the
        // next older page: 12 becomes 13.
        addPoster(8999, "older-poster", 1500000000000L);
        comeToRestOnTheLastItem(list);
        settle(() -> list.getAdapter().getItemCount() == 13);
        list.scrollToPosition(0);
        // Idling after the jump back to the top lays out the view holders, so position 1 can be
        // read; its image opens the detail for fid 301.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(withText(list.findViewHolderForAdapterPosition(1).itemView, "Winter wool"));

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(301, intent.getLongExtra("fid", -1));
    }

    @Test
    public void discoverLeftDuringItsLoadingDelayLoadsNothingMore() {
        MainActivity main = startMain();
        selectTab(main, R.id.tab_bar_discover);
        main.onBackPressed();
        // leave pauses, stops and destroys the screens while the first Discover load is still
        // waiting on its delay.
        leave(main);
        // the delayed first load would answer into the destroyed fragment; the test's end awaits the calls
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Scrolls to the last item and idles the main looper so the list lays out there. It then
     * starts a one-pixel smooth scroll and stops it at once, taking the scroll state to settling
     * and back to idle, so the list comes to rest at its end.
     */
    private static void comeToRestOnTheLastItem(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.smoothScrollBy(0, 1);
        list.stopScroll();
    }

    @Test
    public void showAllListsTheCategoryThenRefreshesAndLoadsOlderFeeds() {
        // Eleven more feeds in category 1, with createTime 1600000000000 plus i, so the category
        // holds more feeds than the first page shows.
        for (int i = 0; i < 11; i++) {
            addFeed(1, "OLD-" + i, 1600000000000L + i, "files/old-" + i + ".png");
        }
        MainActivity main = startMain();
        View home = main.findViewById(R.id.fragment_container);
        settle(() -> withText(home, "Silk") != null);
        // Each category section has a view with this id, so the Show all control is told apart by
        // its FeedCategory tag.
        find(home, v -> v.getId() == R.id.category_show_all && ((FeedCategory) v.getTag()).id == 1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("category", -1));
        FeedListActivity listActivity = launch(FeedListActivity.class, intent);
        RecyclerView grid = listActivity.findViewById(R.id.grid_view);
        // The first page shows 10 of the category's feeds.
        settle(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 10);
        // each card's photo spans the card
        layout(listActivity);
        View card = grid.getChildAt(0);
        assertEquals(card.getWidth() - card.getPaddingLeft() - card.getPaddingRight(),
                card.findViewById(R.id.image).getWidth());

        // pull to refresh merges a newer feed in
        addFeed(1, "NEW-1", 1800000000000L, "files/new-1.png");
        // The list activity hosts one fragment, whose onRefresh is called as the pull gesture
        // would.
        FeedListFragment fragment = (FeedListFragment) listActivity.getSupportFragmentManager().getFragments().get(0);
        fragment.onRefresh();
        settle(() -> grid.getAdapter().getItemCount() == 11);

        // coming to rest on the last item loads the older ones
        comeToRestOnTheLastItem(grid);
        // Coming to rest on the last item brings in the older feeds: 11 becomes 14.
        settle(() -> grid.getAdapter().getItemCount() == 14);
    }

    @Test
    public void feedCardOpensTheDetailAndRecordsItInHistory() {
        FeedDetailActivity detail = openDetailFromHome(102);
        assertEquals("Silk satin", ((TextView) detail.findViewById(R.id.feed_title)).getText().toString());
        assertEquals("Satin weave", ((TextView) detail.findViewById(R.id.feed_technique)).getText().toString());
        assertEquals("Silk", ((TextView) detail.findViewById(R.id.feed_category)).getText().toString());
        // The history row is written asynchronously, so it is awaited; with one visit the fid list
        // is just "102".
        settle(() -> historyFids(detail).equals("102"));
    }

    /**
     * Joins the fid of every history row, newest access first, with commas: a visit to 101
     * followed by one to 102 would give "102,101".
     */
    private static String historyFids(FeedDetailActivity activity) {
        StringBuilder fids = new StringBuilder();
        try (Cursor c = activity.getContentResolver().query(HistoryTable2.uri, null, null, null, "access_time DESC")) {
            while (c.moveToNext()) {
                fids.append(fids.length() > 0 ? "," : "").append(c.getLong(c.getColumnIndex("fid")));
            }
        }
        return fids.toString();
    }
}

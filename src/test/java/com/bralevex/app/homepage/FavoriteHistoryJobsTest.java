/*
 * Covers favourites and history from a signed-in customer's side: the heart on a home card, the
 * favourite button on the detail screen, the Favorites list under the Profile tab and the History
 * list. Each test checks the screen and then the stub server's per-user favourite set. That set is
 * read through favorites, which hands back the user's own set, so a test can seed it too.
 */
package com.bralevex.app.homepage;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.database.HistoryTable2;
import com.bralevex.app.history.HistoryActivity;
import com.bralevex.app.profile.FavoriteActivity;
import com.bralevex.app.webservice.feed.Feed;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourite a feed, see and edit my favourites, see my history. */
public class FavoriteHistoryJobsTest extends HomeTestSupport {

    /**
     * Returns the user's favorites field itself, not a copy, so adding to it changes the server;
     * callers that modify it take the state lock again.
     */
    private static Set<Long> favorites(long uid) {
        synchronized (server.state()) {
            return server.user(uid).favorites;
        }
    }

    @Test
    public void cardHeartFavoritesAndDetailButtonUnfavorites() {
        long uid = signIn("customer@example.com");
        MainActivity main = startMain();
        View home = main.findViewById(R.id.fragment_container);
        // Home fills in asynchronously, so the heart of fid 102 is awaited before the click.
        settle(() -> feedView(home, R.id.favorite, 102) != null);
        feedView(home, R.id.favorite, 102).performClick();
        // The card's Feed tag turns favorited only after the app has acted, so the test waits on
        // it before reading the server's set, which then holds just 102.
        settle(() -> ((Feed) feedView(home, R.id.favorite, 102).getTag()).favorited);
        assertEquals(new ArrayList<>(Arrays.asList(102L)), new ArrayList<>(favorites(uid)));

        feedView(home, R.id.image, 102).performClick();
        FeedDetailActivity detail = openDetail(main);
        TextView favoriteText = detail.findViewById(R.id.favorite_text);
        // Opened on a favourited feed, the detail's button offers removal; clicking its parent
        // container switches it to the collect label.
        assertEquals(detail.getString(R.string.remove_favorite), favoriteText.getText().toString());
        ((View) favoriteText.getParent()).performClick();
        settle(() -> favoriteText.getText().toString().equals(detail.getString(R.string.collect)));
        assertTrue(favorites(uid).isEmpty());
        // the home card follows through the bus
        assertEquals(false, ((Feed) feedView(home, R.id.favorite, 102).getTag()).favorited);
    }

    @Test
    public void favoritesListOpensAFeedAndRemovesOne() {
        long uid = signIn("customer@example.com");
        synchronized (server.state()) {
            // Two favourites are seeded straight into the server before the app starts, so the
            // list loads 2 items.
            favorites(uid).addAll(Arrays.asList(101L, 202L));
        }
        MainActivity main = startMain();
        selectTab(main, R.id.tab_bar_profile);
        // the Profile tab's Favorites row (a Home card's heart has the same id)
        main.getSupportFragmentManager().findFragmentByTag("profile").getView().findViewById(R.id.favorite).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        FavoriteActivity activity = launch(FavoriteActivity.class, intent);
        RecyclerView grid = activity.findViewById(R.id.grid_view);
        settle(() -> grid.getAdapter().getItemCount() == 2);
        // Idles once more so the grid's children are laid out and feedView can find them.
        shadowOf(Looper.getMainLooper()).idle();

        feedView(grid, R.id.image, 202).performClick();
        // The detail is started for a result here, so it is read from the started-for-result
        // queue.
        assertEquals(202, shadowOf(activity).getNextStartedActivityForResult().intent.getLongExtra("fid", -1));

        // The heart of 101 in this list removes it: the grid drops to 1 and the server keeps only
        // 202.
        feedView(grid, R.id.favorite, 101).performClick();
        settle(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(new ArrayList<>(Arrays.asList(202L)), new ArrayList<>(favorites(uid)));
    }

    @Test
    public void historyListsVisitedFeedsAndReopensOne() {
        signIn("customer@example.com");
        MainActivity main = startMain();
        View home = main.findViewById(R.id.fragment_container);
        settle(() -> feedView(home, R.id.image, 202) != null);
        feedView(home, R.id.image, 202).performClick();
        FeedDetailActivity detail = openDetail(main);
        // The detail records the visit asynchronously, so the history table is polled until it
        // holds the one row.
        settle(() -> {
            try (Cursor c = detail.getContentResolver().query(HistoryTable2.uri, null, null, null, null)) {
                return c.getCount() == 1;
            }
        });

        selectTab(main, R.id.tab_bar_profile);
        // The History row is looked up on the whole activity, now that the Profile tab is shown.
        main.findViewById(R.id.history).performClick();
        HistoryActivity history = launch(HistoryActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView grid = history.findViewById(R.id.feed_history_list);
        settle(() -> grid.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Fid 202 is the "Cotton poplin" feed, so the single history card shows that title.
        assertEquals("Cotton poplin", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
        feedView(grid, R.id.image, 202).performClick();
        assertEquals(202, shadowOf(history).getNextStartedActivity().getLongExtra("fid", -1));
    }
}

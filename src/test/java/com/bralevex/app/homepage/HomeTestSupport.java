package com.bralevex.app.homepage;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.ServerTestBase;
import com.bralevex.app.SplashActivity;
import com.bralevex.app.VenusApp;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.server.Model;
import com.bralevex.server.State;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Start paths of the home and feed jobs; puts the server's feeds, favourites, reports and carts back after each test. */
public abstract class HomeTestSupport extends ServerTestBase {
    private static final List<ActivityController<?>> launched = new ArrayList<>();
    private Set<Long> seededFeeds;
    private List<Model.Poster> seededPosters;
    private final Map<Long, Set<Long>> seededFavorites = new HashMap<>();

    @Before
    public void rememberServerState() {
        State state = server.state();
        synchronized (state) {
            seededFeeds = new HashSet<>(state.feeds.keySet());
            seededPosters = new ArrayList<>(state.posters);
            for (Model.User u : state.users.values()) {
                seededFavorites.put(u.uid(), new LinkedHashSet<>(u.favorites));
            }
        }
    }

    /** Destroys the screens the test started and signs the app out (chat, contact cache, session), as its logout does. */
    @After
    public void closeApp() {
        for (int i = launched.size() - 1; i >= 0; i--) {
            if (!launched.get(i).get().isDestroyed()) {
                launched.get(i).pause().stop().destroy();
            }
        }
        launched.clear();
        ((VenusApp) app).logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void restoreServerState() {
        State state = server.state();
        synchronized (state) {
            state.feeds.keySet().retainAll(seededFeeds);
            state.posters.retainAll(seededPosters);
            for (Model.User u : state.users.values()) {
                u.favorites.clear();
                u.favorites.addAll(seededFavorites.getOrDefault(u.uid(), new HashSet<>()));
            }
            for (long fid : state.feedData.openReports.keySet()) {
                if (state.feeds.containsKey(fid)) {
                    state.feeds.get(fid).hasError = false;
                }
            }
            state.feedData.openReports.clear();
            state.feedData.carts.clear();
        }
    }

    /** Builds and shows the activity as the system would start it; closed again after the test. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /** The user leaves the screen (Back): the system pauses, stops and destroys it. */
    protected static void leave(Activity activity) {
        for (ActivityController<?> controller : launched) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** The app's start: the splash, then the activity it starts. */
    protected static MainActivity startMain() {
        Activity splash = launch(SplashActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return launch(MainActivity.class, next);
    }

    protected static void selectTab(MainActivity main, int tabId) {
        ((BottomNavigationView) main.findViewById(R.id.tab_bar)).setSelectedItemId(tabId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of that id which carries the feed fid (feed cards and grid items tag their image and heart). */
    protected static View feedView(View root, int id, long fid) {
        return find(root, v -> v.getId() == id && v.getTag() instanceof Feed && ((Feed) v.getTag()).fid == fid);
    }

    /** Main › Home tab › the card of fid › Feed detail, loaded. */
    protected static FeedDetailActivity openDetailFromHome(long fid) {
        MainActivity main = startMain();
        View home = main.findViewById(R.id.fragment_container);
        settle(() -> feedView(home, R.id.image, fid) != null);
        feedView(home, R.id.image, fid).performClick();
        return openDetail(main);
    }

    /** Builds the FeedDetailActivity the host started and waits for its feed. */
    protected static FeedDetailActivity openDetail(Activity host) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(FeedDetailActivity.class.getName(), intent.getComponent().getClassName());
        FeedDetailActivity detail = launch(FeedDetailActivity.class, intent);
        settle(() -> ((TextView) detail.findViewById(R.id.feed_title)).getText().length() > 0);
        return detail;
    }

    /** Adds a feed to the server (removed again after the test). */
    protected static long addFeed(int category, String code, long createTime, String... pictures) {
        Model.Feed f = new Model.Feed();
        f.categoryId = category;
        f.code = code;
        f.title = "Feed " + code;
        f.createTime = createTime;
        f.picUrls = new ArrayList<>(Arrays.asList(pictures));
        synchronized (server.state()) {
            return server.state().addFeed(f).fid;
        }
    }
}

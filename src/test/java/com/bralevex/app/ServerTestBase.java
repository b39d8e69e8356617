package com.bralevex.app;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.utils.DeviceInfo;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts stubs/server once and points the app's ApiClient at it; each test begins signed out. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected static StubServer server;
    protected Application app;

    static {
        try {
            server = StubServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("bralevex.api.url", server.url());
        System.setProperty("bralevex.chat.url", server.chatUrl());
    }

    @Before
    public void setUpSession() {
        app = RuntimeEnvironment.getApplication();
        // the app's start posts work to its worker threads (ContactCache's first contact load): let it end
        // before the test signs in, as a device's start ends before the user can
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // the host gives each test new storage folders, while AppDirectories keeps the first ones it saw (a device
        // keeps one): the storage goes back where it points
        ShadowEnvironment.setExternalStorageDirectory(new File(AppDirectories.rootDir).getParentFile().toPath());
        DeviceInfo.INSTANCE.init(app);
        AccountSession.INSTANCE.initialize(app);
        AccountSession.INSTANCE.clearAccount();
        // each Robolectric sandbox (e.g. one per graphics mode) has its own server: point the app at this one's
        System.setProperty("bralevex.api.url", server.url());
        System.setProperty("bralevex.chat.url", server.chatUrl());
        ApiClient.INSTANCE.initialize(app);
    }

    /**
     * Static state outlives the app between tests (a device starts each process afresh): this test's
     * app and screens, never destroyed, must not take the next test's bus events, and FileProvider
     * must read the next test's folders.
     */
    private static void forgetSubscribers() {
        try {
            java.lang.reflect.Field handlers = com.squareup.otto.Bus.class.getDeclaredField("handlersByType");
            handlers.setAccessible(true);
            for (com.bralevex.app.utils.BusType type : com.bralevex.app.utils.BusType.values()) {
                ((java.util.Map<?, ?>) handlers.get(type.getBus())).clear();
            }
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AccountSession outlives the app between tests: ends signed out so the next app starts with no account.
     * Calls still in flight, and those their answers make, land first, in this test, on the account they were
     * made for, not in the next one.
     */
    @After
    public void signOutAfter() throws ReflectiveOperationException {
        Object api = ApiClient.INSTANCE.getUserApi();
        Object handler = java.lang.reflect.Proxy.getInvocationHandler(api);
        java.lang.reflect.Field outer = handler.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) ((retrofit2.Retrofit) outer.get(handler)).callFactory()).dispatcher();
        waitFor(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        AccountSession.INSTANCE.clearAccount();
        forgetSubscribers();
    }

    /** Signs a seeded or added account in as login would (server token + AccountSession); returns the uid. */
    protected static long signIn(String account) {
        com.bralevex.server.Model.User user = server.user(account);
        com.bralevex.app.webservice.user.LoginResponseValue value = new com.bralevex.app.webservice.user.LoginResponseValue();
        value.uid = String.valueOf(user.uid());
        value.account = user.info.account;
        value.token = server.newToken(user.uid());
        value.role = user.info.role;
        value.salesmanMail = user.info.salesmanMail;
        AccountSession.INSTANCE.saveLoginInfo(value, user.password);
        return user.uid();
    }

    /** Runs the main looper until the condition holds (Retrofit posts callbacks to it), for up to 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        waitFor(condition, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    /** Like waitFor, but lets the main looper's clock run too (screens that post their first load with a delay). */
    protected static void settle(BooleanSupplier condition) {
        waitFor(condition, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)));
    }

    private static void waitFor(BooleanSupplier condition, Runnable step) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            step.run();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view of the tree (root included) that passes the test. */
    protected static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the type in the tree. */
    protected static <T extends View> T find(View root, Class<T> type) {
        return type.cast(find(root, type::isInstance));
    }

    protected static View withText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Clicks the one shown view whose text is exactly the string (the program's android:onClick views). */
    protected static void clickUniqueText(Activity activity, int text) {
        String wanted = activity.getString(text);
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, wanted, View.FIND_VIEWS_WITH_TEXT);
        views.removeIf(v -> !((TextView) v).getText().toString().equals(wanted));
        assertEquals(wanted, 1, views.size());
        View view = views.get(0);
        (view.hasOnClickListeners() ? view : (View) view.getParent()).performClick();
    }

    /** Lays the screen out on a phone-sized window. */
    protected static void layout(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Lays MainActivity out and checks that the view starts below its bar (R.id.toolbar), not under it. */
    protected static void assertBelowTheBar(Activity main, View view) {
        layout(main);
        View bar = main.findViewById(R.id.toolbar);
        int[] barAt = new int[2];
        int[] viewAt = new int[2];
        bar.getLocationInWindow(barAt);
        view.getLocationInWindow(viewAt);
        assertTrue(viewAt[1] + " under the bar's bottom " + (barAt[1] + bar.getHeight()), viewAt[1] >= barAt[1] + bar.getHeight());
    }

    /** The ListView of the pager's current tab. */
    protected static ListView currentPage(ViewPager pager) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                return (ListView) child;
            }
        }
        throw new AssertionError("no page at " + pager.getScrollX());
    }
}

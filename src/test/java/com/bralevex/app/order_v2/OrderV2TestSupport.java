package com.bralevex.app.order_v2;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.ServerTestBase;
import com.bralevex.app.SplashActivity;
import com.bralevex.app.utils.BusType;
import com.bralevex.server.Model.User;
import com.bralevex.server.OrderV2Endpoints;
import com.bralevex.server.OrderV2Endpoints.Order;
import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Order v2 jobs: new staff and customers per test, orders put into stubs/server, the app
 * run from its start (splash › Main) and the screens it opens. Screens a test opens are destroyed
 * after it, so their event-bus subscriptions end with the test.
 */
public abstract class OrderV2TestSupport extends ServerTestBase {
    protected static final long DAY = 24L * 3600 * 1000;
    private static int people;

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    protected ActivityController<MainActivity> mainController;

    /**
     * Screens other tests started and never destroyed stay subscribed to the app's bus (one bus
     * for the whole run); their order-list handlers would take this test's events as well, for
     * another signed-in user. Their subscriptions to the order_v2 events end here.
     */
    @Before
    public void dropOrderSubscribersOfEarlierTests() throws ReflectiveOperationException {
        Field handlers = Bus.class.getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        Map<?, ?> byType = (Map<?, ?>) handlers.get(BusType.DEFAULT.getBus());
        for (Class<?> event : new Class<?>[]{OrderPlaceholder.class, LoadMoreEvent.class, SearchClickEvent.class,
                CustomerSelectedEvent.class, OrderWrapper.class, OrderBean.class, OrderInfo.class,
                OrderDeleteEvent.class, OrderRevokeEvent.class}) {
            byType.remove(event);
        }
    }

    @After
    public void destroyScreens() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> c = controllers.get(i);
            if (c.get().isDestroyed()) {
                continue;
            }
            try {
                c.pause().stop();
            } catch (RuntimeException alreadyInTheBackground) {
                // paused and stopped by the test
            }
            c.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- people and orders on the server ----

    /** A new staff member (role 1) with a complete profile; with the first-two-steps permission or not. */
    protected static long staff(String name, boolean salesPermission) {
        long uid = server.addUser("ov2staff" + (++people) + "@example.com", "secret1", 1);
        synchronized (server.state()) {
            User u = server.user(uid);
            u.info.name = name;
            u.info.company = "Example Shop";
            u.info.phone = "555" + people;
            u.salesPermission = salesPermission ? 1 : 0;
        }
        return uid;
    }

    /** A new customer of the salesman with a complete profile. */
    protected static long customer(String name, long salesman) {
        long uid = server.addUser("ov2customer" + (++people) + "@example.com", "secret1", 0);
        synchronized (server.state()) {
            User u = server.user(uid);
            u.info.name = name;
            u.info.company = name + " Ltd";
            u.info.phone = "555" + people;
            u.info.salesmanId = salesman;
            u.info.salesmanMail = server.user(salesman).info.account;
        }
        return uid;
    }

    protected static Order order(long creator, long customer, int type, long goodsId, String goodsCode, long dueInDays) {
        return OrderV2Endpoints.addOrder(server, creator, customer, type, goodsId, goodsCode,
                System.currentTimeMillis() + dueInDays * DAY);
    }

    protected static Order order(long orderId) {
        return OrderV2Endpoints.order(server, orderId);
    }

    /** Changes an order on the server between calls. */
    protected static void change(Order order, Consumer<Order> change) {
        synchronized (server.state()) {
            change.accept(order);
        }
    }

    /** The id the app shows for the order (vf_order_<date>_<hash>). */
    protected static String display(Order order) {
        com.bralevex.app.webservice.order_v2.Order shown = new com.bralevex.app.webservice.order_v2.Order();
        shown.orderId = order.orderId;
        shown.orderCreateTime = order.createTime;
        return shown.getOrderIdDisplay();
    }

    protected static void signInUid(long uid) {
        signIn(server.user(uid).info.account);
    }

    // ---- the app's start and its screens ----

    /** The app's start: the splash, then MainActivity, which it starts. */
    protected MainActivity startMain() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        controllers.add(mainController);
        return mainController.get();
    }

    protected static void selectTab(MainActivity main, int tabId) {
        ((BottomNavigationView) main.findViewById(R.id.tab_bar)).setSelectedItemId(tabId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main › Order tab: the fragment the tab shows. */
    protected static Fragment openOrderTab(MainActivity main) {
        selectTab(main, R.id.tab_bar_order);
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("order");
        assertNotNull(fragment);
        return fragment;
    }

    /** Builds and starts the screen of the Intent. */
    protected <T extends Activity> T build(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected <T extends Activity> ActivityController<T> controllerOf(T activity) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == activity) {
                @SuppressWarnings("unchecked")
                ActivityController<T> found = (ActivityController<T>) c;
                return found;
            }
        }
        throw new AssertionError("not built here: " + activity);
    }

    /**
     * The screen the app started last. The host keeps one queue of started screens; screens of
     * other tests still on the event bus may start theirs first for the same event, and the
     * host's permission prompts are no screens of the app.
     */
    protected Intent lastStarted() {
        Intent last = null;
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (next.getComponent() != null) {
                last = next;
            }
        }
        assertNotNull("nothing started", last);
        return last;
    }

    /** Builds the screen the app starts next, once a network reply has started it. */
    protected <T extends Activity> T openWhenStarted() {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return openNext();
    }

    /** Builds the screen the app started last. */
    protected <T extends Activity> T openNext() {
        return build(lastStarted());
    }

    // ---- lists ----

    /** The ListView of one tab of an order list fragment's pager (selecting the tab). */
    protected static ListView tab(View fragmentView, int position) {
        ViewPager pager = fragmentView.findViewById(R.id.view_pager);
        if (pager.getCurrentItem() != position) {
            pager.setCurrentItem(position, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (pager.getAdapter() instanceof OrderPagerAdapter) {
            return ((OrderPagerAdapter) pager.getAdapter()).getListView(position);
        }
        return ((UserOrderPagerAdapter) pager.getAdapter()).getListView(position);
    }

    /** Rows of the list between its header and footer. */
    protected static int rows(ListView list) {
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The row view of the n-th item (0-based, below the header), bound as the list binds it. */
    protected static View row(ListView list, int n) {
        return list.getAdapter().getView(n + list.getHeaderViewsCount(), null, list);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Scrolls the list to its last row and lets it come to rest (its scroll listener sees the end). */
    protected static void scrollToEnd(Activity activity, ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        layout(activity);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    // ---- dialogs ----

    protected static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Waits until the latest dialog is up and shows the text (a title or message of the app's). */
    protected static Dialog waitForDialog(String text) {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || !d.isShowing()) {
                return false;
            }
            ArrayList<View> found = new ArrayList<>();
            d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        return latestDialog();
    }

    protected static void pressButton(int which) {
        Dialog dialog = latestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void chooseItem(int index) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) latestDialog();
        dialog.getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first EditText of the latest dialog. */
    protected static EditText dialogEdit() {
        EditText edit = find(latestDialog().getWindow().getDecorView(), EditText.class);
        assertNotNull(edit);
        return edit;
    }

    /** Picks the date days from today in the latest date picker and confirms; returns local midnight of it. */
    protected static long pickDate(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}

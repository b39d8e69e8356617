package com.bralevex.app.order;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.R;
import com.bralevex.app.ServerTestBase;
import com.bralevex.app.database.DeliveryAddressTable;
import com.bralevex.app.database.UserDataProvider;
import com.bralevex.app.homepage.FeedDetailActivity;
import com.bralevex.app.webservice.user.DeliveryAddress;
import com.bralevex.server.Model.Address;
import com.bralevex.server.OrderV1Endpoints;
import com.bralevex.server.OrderV1Endpoints.Order;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import static com.bralevex.server.OrderV1Endpoints.CANCELLED;
import static com.bralevex.server.OrderV1Endpoints.COMPLETED;
import static com.bralevex.server.OrderV1Endpoints.DELIVERED;
import static com.bralevex.server.OrderV1Endpoints.SUBMITTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Order v1. Nothing in the app starts OrderListActivity (a screen of another version), so
 * each job starts from the Intent the host would send to it and goes on from its rows.
 */
public class OrderV1JobsTest extends ServerTestBase {
    /**
     * Static, because JUnit makes a new instance for each test: the counter keeps rising across
     * tests, so each new account gets its own mail address.
     */
    private static int accounts;

    /**
     * The address from the most recent newBuyer call; tests pass its id to the orders they seed.
     */
    private Address address;
    /**
     * Set by openList, so tests read the Intents started from the list that showed the rows.
     */
    private Activity listActivity;

    /** A new customer of sales@example.com with one delivery address on the server. */
    private long newBuyer() {
        long uid = server.addUser("v1buyer" + (++accounts) + "@example.com", "secret1", 0);
        // Server objects are changed while holding server.state(), the lock the tests also take
        // when reading them.
        synchronized (server.state()) {
            server.user(uid).info.salesmanId = server.user("sales@example.com").uid();
        }
        address = OrderV1Endpoints.addAddress(server, uid, "Bea Buyer", "5550199", "9 Mill Lane", "200000", "Bea Fabrics");
        return uid;
    }

    /** Opens OrderListActivity and waits until the first load has filled the "all" tab. */
    private ViewPager openList(int expectedOrders) {
        listActivity = startList().get();
        ViewPager pager = listActivity.findViewById(R.id.view_pager);
        // Every tab list has one header row ahead of the orders, so n orders show as n + 1
        // entries; e.g. openList(5) waits for 6.
        waitFor(() -> currentPage(pager).getAdapter().getCount() == expectedOrders + 1);   // + spacing header
        return pager;
    }

    /** The order list, with its first load started. */
    private ActivityController<OrderListActivity> startList() {
        // setup() runs the activity through creation up to a resumed, visible screen.
        ActivityController<OrderListActivity> list = Robolectric.buildActivity(OrderListActivity.class,
                new Intent(app, OrderListActivity.class)).setup();
        // The main looper is moved on by one loading-animation interval, which per this method's
        // contract gets the first load started; leavesTheListWhileItLoads depends on the load
        // being started but not yet answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                app.getResources().getInteger(R.integer.loading_animation_interval)));
        return list;
    }

    /** The row view of the n-th order (0-based) of the current tab. */
    private static View row(ViewPager pager, int n) {
        ListView list = currentPage(pager);
        // Position n + 1 skips the header, and getView without a convertView binds a fresh row for
        // the test to click.
        return list.getAdapter().getView(n + 1, null, list);
    }

    /**
     * Presses the positive button of the latest support AlertDialog, the confirm dialog of cancel,
     * receipt and deliver.
     */
    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsMyOrdersByState() {
        long buyer = newBuyer();
        // One single-line order per state; the arguments after the state are goods id and count
        // pairs, here goods 101 × 1.
        for (int state : new int[]{SUBMITTED, DELIVERED, COMPLETED, CANCELLED}) {
            OrderV1Endpoints.addOrder(server, buyer, address.id, state, 101, 1);
        }
        // Added last, this cancelled order has two goods lines, 102 × 2 and 201 × 3.
        OrderV1Endpoints.addOrder(server, buyer, address.id, CANCELLED, 102, 2, 201, 3);
        signIn(server.user(buyer).info.account);

        ViewPager pager = openList(5);
        // newest first: the cancelled two-goods order heads the list, with its goods total
        assertEquals(app.getString(R.string.order_state_cancelled),
                ((TextView) row(pager, 0).findViewById(R.id.order_state)).getText().toString());
        // The newest order's goods total is 2 + 3 = 5.
        assertEquals(app.getString(R.string.total_goods_count, 5),
                ((TextView) row(pager, 0).findViewById(R.id.goods_count)).getText().toString());

        // Without smooth scrolling the tab switches at once; tab 4 holds the two cancelled orders
        // plus the header.
        pager.setCurrentItem(4, false);   // cancelled
        assertEquals(2 + 1, currentPage(pager).getAdapter().getCount());
        // Tab 2 holds the one delivered order plus the header.
        pager.setCurrentItem(2, false);   // delivered
        assertEquals(1 + 1, currentPage(pager).getAdapter().getCount());
    }

    @Test
    public void leavesTheListWhileItLoads() throws Exception {
        signIn(server.user(newBuyer()).info.account);
        ActivityController<OrderListActivity> list = startList();
        // Polls at most 1000 times 10 ms, about 10 s, and stops as soon as the main looper has
        // work queued.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);   // its answer reaches the main looper, not yet delivered
        }
        list.pause().stop().destroy();   // the user leaves: the load is cancelled
        shadowOf(Looper.getMainLooper()).idle();   // the cancelled load fails after the list is gone: no crash
    }

    @Test
    public void showsAnOrdersDetailAndOpensItsGoods() {
        long buyer = newBuyer();
        // Two goods lines, 102 × 1 and 201 × 4, so the detail's image pager has two pages.
        Order order = OrderV1Endpoints.addOrder(server, buyer, address.id, SUBMITTED, 102, 1, 201, 4);
        signIn(server.user(buyer).info.account);
        ViewPager pager = openList(1);

        row(pager, 0).findViewById(R.id.order_container).performClick();
        Intent intent = shadowOf(listActivity).getNextStartedActivity();
        // Robolectric only records the started Intent, so the detail is built from it by hand.
        Activity detail = Robolectric.buildActivity(OrderDetailActivity2.class, intent).setup().get();
        TextView receiver = detail.findViewById(R.id.order_receiver);
        // The receiver is filled when the detail answer arrives, so it is awaited before the other
        // fields are read.
        waitFor(() -> receiver.getText().length() > 0);

        assertEquals("Bea Buyer", receiver.getText().toString());
        assertEquals("9 Mill Lane", ((TextView) detail.findViewById(R.id.delivery_address)).getText().toString());
        assertEquals(String.valueOf(order.oid), ((TextView) detail.findViewById(R.id.order_no)).getText().toString());
        ViewPager images = detail.findViewById(R.id.view_pager);
        assertEquals(2, images.getAdapter().getCount());

        // The first image opens the feed of goods 102, passed as the long "fid" extra.
        images.getChildAt(0).performClick();
        Intent feed = shadowOf(detail).getNextStartedActivity();
        assertEquals(FeedDetailActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals(102L, feed.getLongExtra("fid", 0));
    }

    @Test
    public void buysAgainWithEditedCountsToTheDefaultAddress() {
        long buyer = newBuyer();
        OrderV1Endpoints.addOrder(server, buyer, address.id, COMPLETED, 301, 2);
        signIn(server.user(buyer).info.account);
        // the address as the profile's address list keeps it in the user's local table
        ContentResolver resolver = app.getContentResolver();
        // The provider's "init" call is made before anything is inserted into the user's local
        // tables.
        resolver.call(UserDataProvider.CONTENT_URI, "init", null, null);
        // The local row copies the server address, id included, so the order placed from it can
        // carry the same address id.
        DeliveryAddress local = new DeliveryAddress();
        local.id = address.id;
        local.name = address.name;
        local.phone = address.phone;
        local.address = address.address;
        local.zipCode = address.zipCode;
        resolver.insert(DeliveryAddressTable.DELIVERY_ADDRESS_URI, local.toContentValues());
        ViewPager pager = openList(1);

        // The completed order holds goods 301 × 2, which the confirm screen starts with.
        row(pager, 0).findViewById(R.id.button3).performClick();   // buy again
        Intent intent = shadowOf(listActivity).getNextStartedActivity();
        ActivityController<OrderConfirmActivity> confirm = Robolectric.buildActivity(OrderConfirmActivity.class, intent).setup();
        ListView goods = confirm.get().findViewById(R.id.list_view);
        // The receiver name is a view inside the goods ListView, so it is looked up there.
        TextView receiver = goods.findViewById(R.id.delivery_name);
        waitFor(() -> receiver.getText().toString().contains("Bea Buyer"));
        // Position 1 is the goods row after the address entry; one plus takes its count from 2 to
        // 3, and the total follows.
        goods.getAdapter().getView(1, null, goods).findViewById(R.id.goods_count_plus).performClick();
        assertEquals(app.getString(R.string.total_goods_count, 3),
                ((TextView) confirm.get().findViewById(R.id.total_count)).getText().toString());

        confirm.get().findViewById(R.id.submit_btn).performClick();
        // The screen finishes after the submit returns, and the success toast is then the latest
        // one.
        waitFor(() -> confirm.get().isFinishing());
        assertEquals(app.getString(R.string.submit_order_succeeded), ShadowToast.getTextOfLatestToast());
        List<Order> orders = OrderV1Endpoints.ordersOf(server, buyer);
        // The new order is last in ordersOf: submitted, to the same address, with goods 301 at the
        // edited count of 3.
        Order placed = orders.get(orders.size() - 1);
        assertEquals(SUBMITTED, placed.state);
        assertEquals(address.id, placed.aid);
        assertEquals(301L, placed.goods.get(0).id);
        assertEquals(3, placed.goods.get(0).count);
    }

    @Test
    public void salesmanShipsAnOrder() {
        long buyer = newBuyer();
        // Role 1 makes a seller; made the buyer's salesman, he sees the order in his list.
        long seller = server.addUser("v1seller" + (++accounts) + "@example.com", "secret1", 1);
        synchronized (server.state()) {
            server.user(buyer).info.salesmanId = seller;
        }
        Order order = OrderV1Endpoints.addOrder(server, buyer, address.id, SUBMITTED, 101, 1);
        signIn(server.user(seller).info.account);
        ViewPager pager = openList(1);
        // In a seller's list the row shows the buyer's account.
        assertEquals(server.user(buyer).info.account,
                ((TextView) row(pager, 0).findViewById(R.id.buyer_account)).getText().toString());

        row(pager, 0).findViewById(R.id.button2).performClick();   // deliver
        // Deliver is started for a result, so the Intent comes from the for-result record.
        Intent intent = shadowOf(listActivity).getNextStartedActivityForResult().intent;
        // The default locale is changed only while the screen is created and restored in finally,
        // so other tests keep the old one even if setup throws; GERMANY writes decimals with a
        // comma.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);   // a device that writes decimals with a comma
        ActivityController<DeliverActivity> deliver;
        try {
            deliver = Robolectric.buildActivity(DeliverActivity.class, intent).setup();
        } finally {
            Locale.setDefault(before);
        }
        // the untouched price is one that the screen reads back as a number
        assertEquals("0.00", ((TextView) deliver.get().findViewById(R.id.logistics_price)).getText().toString());
        ((TextView) deliver.get().findViewById(R.id.logistics_name)).setText("Example Express");
        ((TextView) deliver.get().findViewById(R.id.logistics_number)).setText("EX4711");
        ((TextView) deliver.get().findViewById(R.id.logistics_price)).setText("18.5");
        // The complete action of the options menu asks for confirmation before sending the
        // shipment.
        deliver.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_complete));
        confirmDialog();
        waitFor(() -> deliver.get().isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(deliver.get()).getResultCode());
        Order shipped = OrderV1Endpoints.order(server, order.oid);
        assertEquals(DELIVERED, shipped.state);
        assertEquals("EX4711", shipped.logisticsNo);
        // 18.5 is exact in float, so a zero delta is enough.
        assertEquals(18.5f, shipped.logisticsPrice, 0f);
    }

    @Test
    public void showsTheShippingDetails() {
        long buyer = newBuyer();
        Order order = OrderV1Endpoints.addOrder(server, buyer, address.id, DELIVERED, 101, 1);
        // The logistics values are written on the stored order under the server lock, before the
        // list loads them.
        synchronized (server.state()) {
            order.logisticsName = "Example Express";
            order.logisticsNo = "EX0042";
            order.logisticsPrice = 12.5f;
            order.price = 99f;
        }
        signIn(server.user(buyer).info.account);
        ViewPager pager = openList(1);

        // On a delivered order button2 opens the logistics; on a submitted order it is deliver for
        // a seller and cancel for a buyer.
        row(pager, 0).findViewById(R.id.button2).performClick();   // view logistics
        Intent intent = shadowOf(listActivity).getNextStartedActivity();
        Activity logistics = Robolectric.buildActivity(LogisticsActivity.class, intent).setup().get();

        assertEquals("Example Express", ((TextView) logistics.findViewById(R.id.logistics_name)).getText().toString());
        assertEquals("EX0042", ((TextView) logistics.findViewById(R.id.logistics_number)).getText().toString());
        // Two decimals then the money unit, e.g. 12.50 plus the unit; String.format uses the
        // default locale here.
        assertEquals(String.format("%.2f %s", 12.5f, app.getString(R.string.monetary_unit)),
                ((TextView) logistics.findViewById(R.id.logistics_price)).getText().toString());
    }

    @Test
    public void searchScreenOnlySaysItIsUnderDevelopment() {
        signIn(server.user(newBuyer()).info.account);
        // openList(0) still waits for the lone header row.
        openList(0);

        shadowOf(listActivity).clickMenuItem(R.id.action_search);
        Intent intent = shadowOf(listActivity).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(OrderSearchActivity.class, intent).setup().get();
        // OrderSearchActivity shows this toast right away once it is created.
        assertEquals("该功能开发中...", ShadowToast.getTextOfLatestToast());

        TextView edit = search.findViewById(R.id.search_edit);
        edit.requestFocus();
        shadowOf(search).setCurrentFocus(edit);   // Robolectric keeps the window's focus apart
        edit.setText("SK-101");
        ((ViewGroup) edit.getParent()).getChildAt(2).performClick();   // search
        assertNull(((ListView) search.findViewById(R.id.list_view)).getAdapter());
    }

    @Test
    public void cancelsASubmittedOrder() {
        long buyer = newBuyer();
        Order order = OrderV1Endpoints.addOrder(server, buyer, address.id, SUBMITTED, 101, 1);
        signIn(server.user(buyer).info.account);
        ViewPager pager = openList(1);

        row(pager, 0).findViewById(R.id.button2).performClick();   // cancel
        confirmDialog();
        // The success toast is the sign that the cancel call has returned.
        waitFor(() -> app.getString(R.string.cancel_order_succeeded).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(CANCELLED, OrderV1Endpoints.order(server, order.oid).state);
        pager.setCurrentItem(4, false);
        // The cancelled tab now holds this one order plus the header.
        waitFor(() -> currentPage(pager).getAdapter().getCount() == 1 + 1);   // reloaded into the cancelled tab
    }

    @Test
    public void confirmsReceiptOfADelivery() {
        long buyer = newBuyer();
        Order order = OrderV1Endpoints.addOrder(server, buyer, address.id, DELIVERED, 101, 1);
        signIn(server.user(buyer).info.account);
        ViewPager pager = openList(1);

        row(pager, 0).findViewById(R.id.button1).performClick();   // confirm delivery
        confirmDialog();
        waitFor(() -> app.getString(R.string.confirm_delivery_succeeded).equals(ShadowToast.getTextOfLatestToast()));

        // Confirming receipt moves the delivered order to completed on the server.
        assertEquals(COMPLETED, OrderV1Endpoints.order(server, order.oid).state);
    }
}

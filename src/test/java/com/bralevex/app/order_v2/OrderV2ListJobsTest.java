/*
 * Drives the order-list screens end to end against the test server. Each test seeds staff,
 * customers and orders, signs one of them in, reaches the screen through the app's own navigation,
 * and polls with settle or waitFor until the list matches. The flat list loads twenty rows a page
 * and can be filtered by creator name; the search screen's result is handed back to the main
 * activity by hand. The grouped list is used by a salesman holding the first-two-steps permission:
 * it shows one row per customer and opens that customer's orders in a separate list. Cancel with a
 * reason, release, restore and duplicate are each checked on screen and in the order stored on the
 * server.
 */
package com.bralevex.app.order_v2;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.profile.SettingsActivity;
import com.bralevex.app.session.AccountSession;
import com.bralevex.server.OrderV2Endpoints;
import com.bralevex.server.OrderV2Endpoints.Order;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.bralevex.server.OrderV2Endpoints.CANCELLED;
import static com.bralevex.server.OrderV2Endpoints.COMPLETED;
import static com.bralevex.server.OrderV2Endpoints.STANDARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order lists and their row actions. */
public class OrderV2ListJobsTest extends OrderV2TestSupport {

    @Test
    public void customerBrowsesOrdersByStateWithLoadMoreAndRefresh() {
        long sales = staff("Sid Sales", false);
        long customer = customer("Cora Customer", sales);
        // Twenty-one open orders are one more than the first page of 20 rows, so the last order
        // shows up only after scrolling to the end loads the next page.
        for (int i = 0; i < 21; i++) {
            order(sales, customer, STANDARD, 0, "STD-" + i, 5);
        }
        // One extra order is set to cancelled, so the open tab holds exactly the 21 and the
        // cancelled tab, checked last, holds exactly this one.
        change(order(sales, customer, STANDARD, 0, "STD-X", 5), o -> o.state = CANCELLED);
        signInUid(customer);
        MainActivity main = startMain();
        View orders = openOrderTab(main).getView();
        ListView open = tab(orders, 0);
        settle(() -> rows(open) == 20);

        scrollToEnd(main, open);
        settle(() -> rows(open) == 21);

        // A refresh reloads from the first page, so the count drops back from 21 to 20 and the
        // order created just now sits in row 0.
        Order newest = order(sales, customer, STANDARD, 0, "STD-NEW", 5);
        ((OrderListFragment) main.getSupportFragmentManager().findFragmentByTag("order")).onRefresh();
        settle(() -> rows(open) == 20 && text(row(open, 0), R.id.title).endsWith(display(newest)));

        ListView cancelled = tab(orders, 1);
        settle(() -> rows(cancelled) == 1);
    }

    @Test
    public void staffFiltersTheTabByCreatorName() {
        long sales = staff("Sid Sales", false);
        long customer = customer("Cora Customer", sales);
        // The salesman creates two orders and the customer creates one, so filtering on the
        // creator name "Cora" must leave only STD-3.
        order(sales, customer, STANDARD, 0, "STD-1", 5);
        order(sales, customer, STANDARD, 0, "STD-2", 5);
        order(customer, customer, STANDARD, 0, "STD-3", 5);
        signInUid(sales);
        MainActivity main = startMain();
        ListView open = tab(openOrderTab(main).getView(), 0);
        settle(() -> rows(open) == 3);

        open.getAdapter().getView(0, null, open).performClick();    // the search bar header
        Intent request = lastStarted();
        SearchOrderActivity search = build(request);
        ((EditText) search.findViewById(R.id.name)).setText("Cora");
        search.findViewById(R.id.search_btn).performClick();
        // Robolectric does not pass a finished activity's result back on its own, so the search
        // screen's result code and intent are delivered to the main activity here.
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        settle(() -> rows(open) == 1);
        assertEquals("Cora Customer", text(row(open, 0), R.id.name));
        // After the filtered reload, the header at adapter position 0 still shows the text that
        // was searched for.
        assertEquals("Cora", text(open.getAdapter().getView(0, null, open), R.id.search_text));
    }

    /** A salesman with the first-two-steps permission and two customers: Bea's orders are due first. */
    private long[] groupedCustomers() {
        // Passing true gives this salesman the first-two-steps permission, which groupedTab relies
        // on to get the grouped fragment.
        long sales = staff("Gil Grouped", true);
        long ann = customer("Ann Early", sales);
        long bea = customer("Bea Earliest", sales);
        order(sales, ann, STANDARD, 0, "A-1", 10);
        // A-2 is moved to completed. In the open state Ann keeps only A-1 (10), while Bea has B-1
        // (3) and B-2 (20), so with the nearest due first Bea leads. Ann is the only customer with
        // an order in the completed state.
        change(order(sales, ann, STANDARD, 0, "A-2", 1), o -> o.state = COMPLETED);
        order(sales, bea, STANDARD, 0, "B-1", 3);
        order(sales, bea, STANDARD, 0, "B-2", 20);
        signInUid(sales);
        // The array holds the salesman, then Ann, then Bea, so callers read Bea at index 2.
        return new long[]{sales, ann, bea};
    }

    /** Main › Order tab (customers grouped) › the tab. */
    private static ListView groupedTab(MainActivity main, int position) {
        // The session flag is awaited before the tab opens; the assertion then requires the
        // grouped fragment class rather than the flat one.
        waitFor(AccountSession.INSTANCE::hasFirstTwoStepsPermission);
        Fragment fragment = openOrderTab(main);
        assertEquals(OrderListFragment2.class, fragment.getClass());
        return tab(fragment.getView(), position);
    }

    @Test
    public void groupedListShowsCustomersPerStateNearestDueFirst() {
        groupedCustomers();
        MainActivity main = startMain();
        ListView open = groupedTab(main, 0);
        settle(() -> rows(open) == 2);
        assertEquals("Bea Earliest", text(row(open, 0), R.id.name));
        assertEquals("Ann Early", text(row(open, 1), R.id.name));

        // Position 3 is the completed tab of the grouped list, where Ann is the only customer.
        ListView completed = groupedTab(main, 3);
        settle(() -> rows(completed) == 1);
        assertEquals("Ann Early", text(row(completed, 0), R.id.name));
    }

    @Test
    public void customerRowListsTheirOrdersInThatState() {
        long bea = groupedCustomers()[2];
        MainActivity main = startMain();
        ListView open = groupedTab(main, 0);
        settle(() -> rows(open) == 2);
        // Row 0 is Bea. Tapping its container starts the single-state list, and the intent carries
        // her uid as the "customer_uid" extra.
        row(open, 0).findViewById(R.id.container).performClick();
        Intent intent = lastStarted();
        assertEquals(bea, intent.getLongExtra("customer_uid", 0));
        SingleStateOrderListActivity single = build(intent);
        ListView list = single.findViewById(R.id.list_view);
        settle(() -> rows(list) == 2);
        // Both of Bea's open orders are listed, and B-2, created after B-1, is on top; the code
        // cell puts the feed_code string before the goods code.
        assertEquals(single.getString(R.string.feed_code) + "B-2", text(row(list, 0), R.id.code));
    }

    @Test
    public void orderAdminSeesEveryOrderAndOpensCancelledOnesReadOnly() {
        // Both orders belong to another salesman and another customer, so they can appear only
        // because the signed-in account is an order admin.
        long other = staff("Olga Other", false);
        long stranger = customer("Stan Stranger", other);
        Order open = order(other, stranger, STANDARD, 0, "ADM-1", 4);
        Order cancelled = order(other, stranger, STANDARD, 0, "ADM-2", 4);
        change(cancelled, o -> o.state = CANCELLED);
        signIn("admin@example.com");
        MainActivity main = startMain();
        waitFor(AccountSession.INSTANCE::isOrderAdmin);
        selectTab(main, R.id.tab_bar_profile);
        // The all-orders list is reached through Profile, then Settings, not through the Order
        // tab.
        main.findViewById(R.id.settings).performClick();
        SettingsActivity settings = openNext();
        settings.findViewById(R.id.all_orders).performClick();
        AdminOrderListActivity admin = openNext();
        View orders = admin.getSupportFragmentManager().findFragmentById(R.id.order_list_fragment).getView();

        ListView all = tab(orders, 0);
        settle(() -> rows(all) > 0);
        assertEquals(admin.getString(R.string.order_id_str) + display(open), text(row(all, 0), R.id.order_id));
        assertEquals("Stan Stranger", text(row(all, 0), R.id.name));

        ListView cancelledTab = tab(orders, 1);     // order, cancelled, completed
        settle(() -> rows(cancelledTab) > 0);
        // Opening the detail from a cancelled row puts the order id, cancelled set to true and a
        // for_process_order of 2 into the intent.
        row(cancelledTab, 0).findViewById(R.id.detail_button).performClick();
        Intent detail = lastStarted();
        assertEquals(cancelled.orderId, detail.getLongExtra("order_id", 0));
        assertTrue(detail.getBooleanExtra("cancelled", false));
        assertEquals(2, detail.getIntExtra("for_process_order", 0));
    }

    /** Grouped list › Bea › her orders in processing. */
    private SingleStateOrderListActivity openBeasOpenOrders() {
        // Returns only after both of Bea's open orders are shown, so callers can act on row 0,
        // which is B-2.
        MainActivity main = startMain();
        ListView open = groupedTab(main, 0);
        settle(() -> rows(open) == 2);
        row(open, 0).findViewById(R.id.container).performClick();
        SingleStateOrderListActivity single = openNext();
        settle(() -> rows((ListView) single.findViewById(R.id.list_view)) == 2);
        return single;
    }

    @Test
    public void cancelWithAReasonFromTheCustomersList() {
        long bea = groupedCustomers()[2];
        // Index 1 of Bea's orders is taken as B-2, the order in row 0 of her list, which is the
        // one the cancel below acts on.
        Order newest = OrderV2Endpoints.ordersOf(server, bea).get(1);
        SingleStateOrderListActivity single = openBeasOpenOrders();
        ListView list = single.findViewById(R.id.list_view);
        row(list, 0).findViewById(R.id.cancel_button).performClick();
        ((EditText) latestDialog().findViewById(R.id.edit_text)).setText("Customer changed plans");
        pressButton(DialogInterface.BUTTON_POSITIVE);

        // The success toast is awaited first. Then the list must drop to the one remaining order,
        // and the server must hold both the cancelled state and the typed reason.
        waitFor(() -> single.getString(R.string.cancel_order_succeeded).equals(ShadowToast.getTextOfLatestToast()));
        settle(() -> rows(list) == 1);
        assertEquals(CANCELLED, order(newest.orderId).state);
        assertEquals("Customer changed plans", order(newest.orderId).cancelReason);
    }

    @Test
    public void releaseAnOrderByLongPressOnTheFirstTab() {
        long sales = staff("Sid Sales", false);
        Order o = order(sales, customer("Cora Customer", sales), STANDARD, 0, "REL-1", 5);
        signInUid(sales);
        MainActivity main = startMain();
        ListView open = tab(openOrderTab(main).getView(), 0);
        settle(() -> rows(open) == 1);
        // A long press on a row of the first tab asks whether to release the order; the positive
        // button confirms it.
        row(open, 0).performLongClick();
        pressButton(DialogInterface.BUTTON_POSITIVE);

        // Passes only once the server records release as 1 and the row's step label has switched
        // to the released text.
        waitFor(() -> order(o.orderId).release == 1
                && main.getString(R.string.order_v2_released).equals(text(row(open, 0), R.id.order_step)));
    }

    @Test
    public void restoreTakesAReleasedOrderBack() {
        long bea = groupedCustomers()[2];
        Order newest = OrderV2Endpoints.ordersOf(server, bea).get(1);
        // B-2 is marked released before the screen opens, so its row starts with the released
        // label and the same long press now restores it.
        change(newest, o -> o.release = 1);
        SingleStateOrderListActivity single = openBeasOpenOrders();
        ListView list = single.findViewById(R.id.list_view);
        assertEquals(single.getString(R.string.order_v2_released), text(row(list, 0), R.id.order_step));
        row(list, 0).performLongClick();
        pressButton(DialogInterface.BUTTON_POSITIVE);

        // Restoring sets the flag back to 0 on the server and leaves the step label empty.
        waitFor(() -> order(newest.orderId).release == 0 && text(row(list, 0), R.id.order_step).isEmpty());
    }

    @Test
    public void duplicateAddsACopyOfTheOrder() {
        long sales = staff("Sid Sales", false);
        long customer = customer("Cora Customer", sales);
        Order o = order(sales, customer, STANDARD, 0, "DUP-1", 5);
        // A colour is set so the copy can be checked for a field other than the goods code.
        change(o, x -> x.color = "Teal");
        // The customer is signed in, so the copy's creator must be the customer, not the salesman
        // who made the original.
        signInUid(customer);
        MainActivity main = startMain();
        ListView open = tab(openOrderTab(main).getView(), 0);
        settle(() -> rows(open) == 1);
        row(open, 0).findViewById(R.id.duplicate_button).performClick();
        pressButton(DialogInterface.BUTTON_POSITIVE);

        settle(() -> rows(open) == 2);
        // The copy is expected as the customer's second order.
        Order copy = OrderV2Endpoints.ordersOf(server, customer).get(1);
        assertEquals("DUP-1", copy.goodsCode);
        assertEquals("Teal", copy.color);
        assertEquals(customer, copy.creatorUid);
    }
}

/*
 * Robolectric tests that drive order creation end to end against an in-process server. A staff
 * member signs in, reaches the Order tab in Main, opens the create form from the top bar, picks a
 * customer through the contacts screen, sets type, goods code and due date, then submits and reads
 * the stored order back from the server. The fields sales, customer, main and orderTab are filled
 * by staffOnOrderTab, or inline in the rework test, before any other helper runs: openCreateForm
 * reads main and customersOrders reads customer. Main is paused and stopped while a form is up,
 * and restarted before its first tab is checked for the new order.
 */
package com.bralevex.app.order_v2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.homepage.FeedDetailActivity;
import com.bralevex.app.message.ContactCache;
import com.bralevex.app.message.ContactsActivity;
import com.bralevex.app.search.SearchResultActivity;
import com.bralevex.app.search.TextSearchActivity;
import com.bralevex.server.OrderV2Endpoints;
import com.bralevex.server.OrderV2Endpoints.Order;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.bralevex.server.OrderV2Endpoints.COMPLETED;
import static com.bralevex.server.OrderV2Endpoints.PRINT;
import static com.bralevex.server.OrderV2Endpoints.REWORK;
import static com.bralevex.server.OrderV2Endpoints.STANDARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create an order, take its goods from feed search, create a rework order. */
public class OrderV2CreateJobsTest extends OrderV2TestSupport {
    /**
     * Uids of the signed-in staff member and their customer, plus the running Main and its Order
     * tab view; each test sets these before calling the helpers below.
     */
    private long sales;
    private long customer;
    private MainActivity main;
    private View orderTab;

    /** Staff without the first-two-steps permission and a customer of theirs; Main › Order tab, loaded. */
    private void staffOnOrderTab() {
        sales = staff("Sid Sales", false);
        customer = customer("Cora Customer", sales);
        signInUid(sales);
        main = startMain();
        // Waits until the contact cache holds the customer, so the contacts screen opened later
        // from the form has someone to list.
        waitFor(() -> ContactCache.INSTANCE.findAccount(customer) != null);
        orderTab = openOrderTab(main).getView();
        // The tab counts as loaded only once its loading indicator is no longer visible, and the
        // Create menu and list checks depend on that.
        settle(() -> orderTab.findViewById(R.id.loading_indicator).getVisibility() != View.VISIBLE);
    }

    /** The Order tab's top-bar Create menu; Main goes to the background while the form is up. */
    private CreateOrderActivity openCreateForm() {
        Toolbar topBar = main.findViewById(R.id.top_tab_bar_toolbar);
        // Fires the Create item as if it were tapped; Robolectric records the started Intent but
        // does not launch the activity, so the test reads it back and builds it.
        topBar.getMenu().performIdentifierAction(R.id.action_create, 0);
        Intent intent = lastStarted();
        // Takes Main through pause and stop, as Android does while another screen covers it; the
        // tests later call restart().resume() on the same controller.
        mainController.pause().stop();
        return build(intent);
    }

    /** Customer row › ContactsActivity (customers) › the customer's row: the pick comes back. */
    private void pickCustomer(Activity form) {
        form.findViewById(R.id.customer_container).performClick();
        Intent request = lastStarted();
        ContactsActivity contacts = build(request);
        ListView list = contacts.findViewById(R.id.list_view);
        // The list should settle on exactly one row, the staff member's single customer.
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The pick is delivered by hand: the contacts screen's result code and Intent go to the
        // form under the same request Intent, as onActivityResult would receive them.
        shadowOf(form).receiveResult(request, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
    }

    /**
     * The tap goes to the parent of the designated-time label, the row that opens the date picker;
     * the date pickDate returns is later compared with the stored designatedTime.
     */
    private static long pickDesignatedDate(Activity form, int daysFromToday) {
        ((View) form.findViewById(R.id.order_designated_time).getParent()).performClick();
        return pickDate(daysFromToday);
    }

    private void submit(Activity form) {
        // The button must already be enabled; in these tests that happens only after a designated
        // date has been picked.
        assertTrue(form.findViewById(R.id.create_order_button).isEnabled());
        form.findViewById(R.id.create_order_button).performClick();
        // Success is proved twice: the form finishes on its own and the latest toast is the
        // create-success text.
        waitFor(form::isFinishing);
        assertEquals(form.getString(R.string.order_v2_create_order_successfully), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Tests take index 0 when the customer has only the new order, and index 1 when the new order
     * follows an existing one.
     */
    private List<Order> customersOrders() {
        return OrderV2Endpoints.ordersOf(server, customer);
    }

    @Test
    public void staffCreatesAnOrderFromTheOrderTab() {
        staffOnOrderTab();
        CreateOrderActivity form = openCreateForm();
        pickCustomer(form);
        assertEquals("Cora Customer", ((TextView) form.findViewById(R.id.customer_name)).getText().toString());
        form.findViewById(R.id.order_type_container).performClick();
        chooseItem(0);                                        // Standard
        form.findViewById(R.id.feed_code_container).performClick();
        dialogEdit().setText("STD-777");
        pressButton(DialogInterface.BUTTON_POSITIVE);
        // Customer, type and code are set but no date has been picked yet, so the button must
        // still be disabled.
        assertFalse(form.findViewById(R.id.create_order_button).isEnabled());   // no date yet
        long due = pickDesignatedDate(form, 3);
        submit(form);

        // The stored order should match the form field by field, with the signed-in staff member
        // as its creator.
        Order created = customersOrders().get(0);
        assertEquals(STANDARD, created.orderType);
        assertEquals("STD-777", created.goodsCode);
        assertEquals(due, created.designatedTime);
        assertEquals(sales, created.creatorUid);
        // back on Main, the first tab shows the new order
        mainController.restart().resume();
        ListView open = tab(orderTab, 0);
        settle(() -> rows(open) == 1);
    }

    @Test
    public void printOrderTakesItsGoodsFromFeedSearch() throws Exception {
        staffOnOrderTab();
        CreateOrderActivity form = openCreateForm();
        pickCustomer(form);
        form.findViewById(R.id.order_type_container).performClick();
        // With Print chosen, the goods-code row opens a text search rather than the typing dialog
        // used for Standard.
        chooseItem(2);                                        // Print
        form.findViewById(R.id.feed_code_container).performClick();

        TextSearchActivity search = openNext();
        EditText edit = search.findViewById(R.id.search_edit);
        // The edit is given focus both on the view and as the activity's current focus before the
        // text is typed and the search label is clicked.
        edit.requestFocus();
        shadowOf(search).setCurrentFocus(edit);
        edit.setText("poplin");
        clickUniqueText(search, R.string.label_search);
        SearchResultActivity results = openWhenStarted();
        // The results grid is laid out first; without that it has no child at index 0 to tap.
        layout(results);
        ((RecyclerView) results.findViewById(R.id.grid_view)).getChildAt(0).findViewById(R.id.image).performClick();
        FeedDetailActivity feed = openNext();
        // Buy is pressed only after the feed title is filled in, which shows the feed has loaded.
        waitFor(() -> ((TextView) feed.findViewById(R.id.feed_title)).getText().length() > 0);
        feed.findViewById(R.id.buy).performClick();
        // Buy starts the form again: as singleTask, the open form takes that Intent with the feed
        ActivityInfo declared = app.getPackageManager().getActivityInfo(new ComponentName(app, CreateOrderActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, declared.launchMode);
        controllerOf(form).newIntent(lastStarted());

        // The form's code field now shows the chosen feed's code, and the stored Print order
        // carries that feed's id as goodsId.
        assertEquals("CT-202", ((TextView) form.findViewById(R.id.feed_code)).getText().toString());
        pickDesignatedDate(form, 4);
        submit(form);
        Order created = customersOrders().get(0);
        assertEquals(PRINT, created.orderType);
        assertEquals(202, created.goodsId);
    }

    // A Standard order with a typed code that no feed has
    @Test
    public void reworkOrderFromACompletedStandardOrder() {
        sales = staff("Sid Sales", false);
        customer = customer("Cora Customer", sales);
        Order original = order(sales, customer, STANDARD, 0, "ZZ-900", 2);
        // The order is set to completed at its last step, so it appears in the completed tab at
        // index 3.
        change(original, o -> {
            o.state = COMPLETED;
            o.currentStep = o.lastStep();
        });
        signInUid(sales);
        main = startMain();
        orderTab = openOrderTab(main).getView();
        ListView completed = tab(orderTab, 3);
        settle(() -> rows(completed) == 1);
        row(completed, 0).findViewById(R.id.detail_button).performClick();
        OrderDetailActivity detail = openNext();
        // The rework entry is looked up from the window's decor view and only becomes visible
        // after the detail has loaded, which is why the test waits before tapping it.
        View rework = detail.getWindow().getDecorView().findViewById(R.id.rework_order_container);
        waitFor(() -> rework.getVisibility() == View.VISIBLE);
        rework.performClick();
        pressButton(DialogInterface.BUTTON_POSITIVE);

        // Confirming the dialog opens the rework form, already filled with the original order's
        // goods code.
        CreateReworkOrderActivity form = openNext();
        assertEquals("ZZ-900", ((TextView) form.findViewById(R.id.feed_code)).getText().toString());
        pickDesignatedDate(form, 5);
        submit(form);
        // Index 1 is the new order, after the original; it must be of type REWORK and link back
        // through associatedOrderId.
        Order created = customersOrders().get(1);
        assertEquals(REWORK, created.orderType);
        assertEquals(original.orderId, created.associatedOrderId);
        assertEquals("ZZ-900", created.goodsCode);
        // back on Main, the first tab lists the rework with its code
        mainController.restart().resume();
        ListView open = tab(orderTab, 0);
        settle(() -> rows(open) == 1);
        // The row's code text is the feed-code label string followed directly by the code.
        assertEquals(app.getString(R.string.feed_code) + "ZZ-900", text(row(open, 0), R.id.code));
    }
}

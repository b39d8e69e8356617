/*
 * Tests the delivery-address screens against the test server. Each test makes a new buyer with two
 * server addresses and signs in through the profile tab. It then drives the address list, the
 * create and edit screen, the long-press menu, or the picker that an order confirmation opens.
 * Results are checked on screen, by binding rows through the list's adapter, and in the server's
 * own address and order records, which are read under the server state lock.
 */
package com.bralevex.app.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.database.DeliveryAddressTable;
import com.bralevex.app.order.OrderConfirmActivity;
import com.bralevex.app.order.OrderListActivity;
import com.bralevex.app.webservice.user.DeliveryAddress;
import com.bralevex.server.Model.Address;
import com.bralevex.server.OrderV1Endpoints;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The delivery addresses (Main › Profile tab › Delivery address) and picking one for an order. */
public class AddressJobsTest extends ProfileTestBase {
    /**
     * Counts the buyers this class has made, so each test gets an unused account that starts with
     * exactly the two addresses newBuyer adds, whatever earlier tests left on the shared server.
     */
    private static int buyers;

    /**
     * Set by newBuyer. Every test calls it before opening a screen, since the sign-in and the
     * expected rows depend on these fields.
     */
    private String account;
    private Address home;
    private Address office;

    /** A customer of sales@example.com with two addresses on the server. */
    private long newBuyer() {
        account = "addr" + (++buyers) + "@example.com";
        long uid = server.addUser(account, "secret1", 0);
        synchronized (server.state()) {
            // The buyer's salesman is set under the state lock, like every other direct change to
            // server users in these tests.
            server.user(uid).info.salesmanId = server.user("sales@example.com").uid();
        }
        // The home address has no company and the office one has one, so only the office row shows
        // a company.
        home = OrderV1Endpoints.addAddress(server, uid, "Hal Home", "5550111", "1 Home Lane", "100001", null);
        office = OrderV1Endpoints.addAddress(server, uid, "Ola Office", "5550222", "2 Work Street", "100002", "Ola Ltd");
        return uid;
    }

    /**
     * Copies the list while holding the server's state lock, so the assertions work on a snapshot
     * taken under that lock.
     */
    private static List<Address> serverAddresses(long uid) {
        synchronized (server.state()) {
            return new ArrayList<>(server.user(uid).addresses);
        }
    }

    /** Main › Profile tab › Delivery address, once the server's list has replaced the local rows. */
    private DeliveryAddressActivity addressList(int rows) {
        MainActivity main = profileTab(account);
        click(main, R.id.delivery_address);
        DeliveryAddressActivity list = next(main);
        ListView listView = list.findViewById(R.id.list_view);
        // An exact row count marks the server reply's arrival. The buyer is new, so that many rows
        // means the server's list is shown.
        waitFor(() -> listView.getAdapter().getCount() == rows);
        return list;
    }

    /**
     * Binds the row at an adapter position to a fresh view and joins its two address lines with "
     * / ", the form the assertions compare against.
     */
    private static String line(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.address_line1)).getText() + " / "
                + ((TextView) row.findViewById(R.id.address_line2)).getText();
    }

    @Test
    public void listMyDeliveryAddressesFromTheServer() {
        newBuyer();
        MainActivity main = profileTab(account);
        // A local row with an id the server never gave is inserted before the list opens. If the
        // screen merged rather than replaced, the count would be 3 and the wait below would not
        // end.
        DeliveryAddress stale = new DeliveryAddress();
        stale.id = 999;
        stale.name = "Old Entry";
        app.getContentResolver().insert(DeliveryAddressTable.DELIVERY_ADDRESS_URI, stale.toContentValues());
        click(main, R.id.delivery_address);
        DeliveryAddressActivity list = next(main);

        ListView listView = list.findViewById(R.id.list_view);
        waitFor(() -> listView.getAdapter().getCount() == 2 && !line(listView, 0).startsWith("Old Entry"));
        // Rows come in reverse of the server's order, so office, added second, is row 0. The first
        // line is name, then company when there is one, then phone, joined by full-width commas.
        assertEquals("Ola Office，Ola Ltd，5550222 / 2 Work Street", line(listView, 0));
        assertEquals("Hal Home，5550111 / 1 Home Lane", line(listView, 1));
    }

    @Test
    public void addADeliveryAddressThenEditIt() {
        long uid = newBuyer();
        DeliveryAddressActivity list = addressList(2);
        ListView listView = list.findViewById(R.id.list_view);

        shadowOf(list).clickMenuItem(R.id.action_add);
        CreateDeliveryAddressActivity create = next(list);
        type(create, R.id.delivery_name, "Nia New");
        type(create, R.id.mobile_phone_number, "5550333");
        type(create, R.id.delivery_address_detail, "3 New Road");
        type(create, R.id.post_code, "100003");
        shadowOf(create).clickMenuItem(R.id.action_save);
        waitFor(create::isFinishing);
        returnResult(create, list);
        // The new address is expected in the top row, while on the server it is the third entry
        // (index 2), after home and office.
        waitFor(() -> listView.getAdapter().getCount() == 3 && line(listView, 0).startsWith("Nia New"));
        assertEquals("3 New Road", serverAddresses(uid).get(2).address);

        // The tap is retried until it succeeds, so the edit screen opens for the refreshed row,
        // not one from before the reload.
        waitFor(() -> tapRow(listView, "3 New Road"));   // the new address, as the server numbered it
        CreateDeliveryAddressActivity edit = next(list);
        assertEquals("Nia New", text(edit, R.id.delivery_name));
        type(edit, R.id.mobile_phone_number, "5550444");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitFor(edit::isFinishing);
        returnResult(edit, list);
        // The edited phone appears in the top row once the list reloads; the server copy at index
        // 2 is checked next.
        waitFor(() -> line(listView, 0).equals("Nia New，5550444 / 3 New Road"));
        assertEquals("5550444", serverAddresses(uid).get(2).phone);
    }

    @Test
    public void deleteADeliveryAddressFromItsLongPressMenu() {
        long uid = newBuyer();
        DeliveryAddressActivity list = addressList(2);
        ListView listView = list.findViewById(R.id.list_view);
        // Runs pending layout so the ListView has child views to take from getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        View officeRow = listView.getChildAt(0);
        assertNotNull(officeRow);
        assertTrue(officeRow.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the long-press menu deletes the pressed row, here the office address.
        menu.getListView().performItemClick(null, 1, 1);   // Delete
        shadowOf(Looper.getMainLooper()).idle();

        waitFor(() -> listView.getAdapter().getCount() == 1);
        assertEquals("Hal Home，5550111 / 1 Home Lane", line(listView, 0));
        List<Address> left = serverAddresses(uid);
        assertEquals(1, left.size());
        // Only home remains, checked by its server id rather than by its text.
        assertEquals(home.id, left.get(0).id);
    }

    @Test
    public void pickTheDeliveryAddressOfAnOrder() {
        long uid = newBuyer();
        // A completed v1 order to the home address gives the order list one entry with a buy-again
        // button.
        OrderV1Endpoints.addOrder(server, uid, home.id, OrderV1Endpoints.COMPLETED, 301, 2);
        MainActivity main = profileTab(account);
        // the v1 order list: nothing in the app opens it, so the Intent the host would send
        Activity orders = Robolectric.buildActivity(OrderListActivity.class, new Intent(main, OrderListActivity.class)).setup().get();
        // Advances the main looper by the app's loading-animation interval, so what the screen
        // schedules for that span has run before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.loading_animation_interval)));
        ViewPager pager = orders.findViewById(R.id.view_pager);
        // Two adapter rows: a spacing header at position 0 and the order at 1, which is why the
        // button is taken from position 1.
        waitFor(() -> currentPage(pager).getAdapter().getCount() == 2);   // spacing header + the order
        ListView page = currentPage(pager);
        page.getAdapter().getView(1, null, page).findViewById(R.id.button3).performClick();   // buy again
        OrderConfirmActivity confirm = next(orders);

        ListView goods = confirm.findViewById(R.id.list_view);
        goods.findViewById(R.id.address_container).performClick();
        DeliveryAddressActivity picker = next(confirm);
        // getIntExtra yields 0 when the extra is absent, so reading 1 shows the confirmation
        // screen set the mode.
        assertEquals(1, picker.getIntent().getIntExtra("mode", 0));
        ListView addresses = picker.findViewById(R.id.list_view);
        waitFor(() -> addresses.getAdapter().getCount() == 2);
        assertTrue(tapRow(addresses, "2 Work Street"));
        returnResult(picker, confirm);
        // The chosen address appears on the confirmation only after the picker's result has been
        // handed back.
        assertTrue(((TextView) goods.findViewById(R.id.delivery_address)).getText().toString().endsWith("2 Work Street"));

        confirm.findViewById(R.id.submit_btn).performClick();
        waitFor(confirm::isFinishing);
        List<OrderV1Endpoints.Order> placed = OrderV1Endpoints.ordersOf(server, uid);
        // The buy-again submission adds a second order, and its aid must be the office just
        // picked, not the home address of the copied order.
        assertEquals(2, placed.size());
        assertEquals(office.id, placed.get(1).aid);
    }
}

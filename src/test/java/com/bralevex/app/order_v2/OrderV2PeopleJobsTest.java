/*
 * Tests the admin and salesman screens that decide who may do what: step permissions for one order
 * type, a one-form grant of a whole order type, a customer's servants and a superior salesman's
 * inferiors. Each test seeds users and relations straight into the server state, then walks the
 * screens through Robolectric shadows. Afterwards it reads the server state back under its lock
 * and compares it with the expected arrays or lists. Contacts are found by a name search, so the
 * names are made unique and each test waits for the contact before searching. The last test only
 * opens the scanner screen.
 */
package com.bralevex.app.order_v2;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.message.ContactsActivity;
import com.bralevex.app.session.AccountSession;
import com.bralevex.server.OrderV2Endpoints;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static com.bralevex.server.OrderV2Endpoints.PRINT;
import static com.bralevex.server.OrderV2Endpoints.STANDARD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Step permissions, the one-form permission, servants of a customer, salesmen relations, the scanner screen. */
public class OrderV2PeopleJobsTest extends OrderV2DetailTestSupport {

    /**
     * Reads one user's per-step flags for one order type under the server-state lock. It returns a
     * clone, so the assertion compares a snapshot that later writes to the server array cannot
     * alter.
     */
    private static int[] permissions(long uid, int type) {
        synchronized (server.state()) {
            return server.state().ordersV2.permissions(uid, type).clone();
        }
    }

    /** Main › Profile tab › Settings (the signed-in order admin sees the admin rows). */
    private Activity openSettings() {
        // The order-admin flag is awaited before Settings opens, so the admin rows are available
        // to click.
        MainActivity main = startMain();
        waitFor(AccountSession.INSTANCE::isOrderAdmin);
        selectTab(main, R.id.tab_bar_profile);
        main.findViewById(R.id.settings).performClick();
        return openNext();
    }

    private static CheckBox box(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void adminSetsASalesmansStepPermissionsForOneOrderType() {
        long admin = admin(unique("Ada Admin"));
        // A unique name lets the name search below match this seller alone.
        String name = unique("Sam Seller");
        long seller = staff(name, false);
        // Seeds the seller's Standard grants. The step screen must then show box 1 checked, and
        // box 0 must be checked too, since clicking it below removes that grant.
        OrderV2Endpoints.setPermissions(server, seller, STANDARD, 0, 1);
        signInUid(admin);
        Activity settings = openSettings();
        waitForContact(seller);
        settings.findViewById(R.id.permissions).performClick();
        ContactsActivity salesmen = openNext();
        View row = searchContact(salesmen, name);
        ((ListView) salesmen.findViewById(R.id.list_view)).performItemClick(row, 0, 0);
        UserOrderTypeActivity types = openNext();
        ListView typeList = types.findViewById(R.id.order_type_list_view);
        typeList.performItemClick(row(typeList, 0), 0, 0);     // Standard

        UserOrderStepActivity steps = openNext();
        ListView stepList = steps.findViewById(R.id.order_type_list_view);
        // A ListView has child views only after a layout pass, so the screen is laid out on every
        // poll before box 1 is read.
        waitFor(() -> {
            layout(steps);
            return box(stepList.getChildAt(1), R.id.checkbox).isChecked();
        });
        assertEquals(9, stepList.getChildCount());
        box(stepList.getChildAt(0), R.id.checkbox).performClick();   // no longer creates
        box(stepList.getChildAt(2), R.id.checkbox).performClick();   // now designs
        steps.findViewById(R.id.confirm_button).performClick();
        waitFor(steps::isFinishing);

        assertEquals(steps.getString(R.string.order_permission_update_successfully), ShadowToast.getTextOfLatestToast());
        // Toggling boxes 0 and 2 turns the seeded grants on steps 0 and 1 into grants on steps 1
        // and 2, stored as {0,1,1,0,0,0,0,0}.
        assertArrayEquals(new int[]{0, 1, 1, 0, 0, 0, 0, 0}, permissions(seller, STANDARD));
    }

    @Test
    public void adminGrantsAnOrderTypeOnTheOneFormScreen() {
        long admin = admin(unique("Ada Admin"));
        String name = unique("Sam Seller");
        long seller = staff(name, false);
        signInUid(admin);
        startMain();
        waitFor(AccountSession.INSTANCE::isOrderAdmin);
        waitForContact(seller);
        // The one-form screen is built straight from its intent, once the session knows the admin
        // flag and knows the seller as a contact.
        Activity form = build(new Intent(app, UserOrderPermissionActivity.class));

        form.findViewById(R.id.user_name_layout).performClick();
        Intent pick = lastStarted();
        ContactsActivity salesmen = build(pick);
        View row = searchContact(salesmen, name);
        ((ListView) salesmen.findViewById(R.id.list_view)).performItemClick(row, 0, 0);
        // The chosen contact comes back as an activity result, which Robolectric leaves for the
        // test to deliver.
        shadowOf(form).receiveResult(pick, shadowOf(salesmen).getResultCode(), shadowOf(salesmen).getResultIntent());
        assertEquals(name, text(form.getWindow().getDecorView(), R.id.sales_name_value_view));
        form.findViewById(R.id.order_type_layout).performClick();
        chooseItem(2);                                         // Print
        assertEquals("Print", text(form.getWindow().getDecorView(), R.id.order_type_value_view));
        form.findViewById(R.id.confirm_button).performClick();

        // Confirming grants every step of Print at once. Polling on step 0 waits for the write;
        // then all eight Print flags are 1 and Standard stays all zero.
        waitFor(() -> permissions(seller, PRINT)[0] == 1);
        assertArrayEquals(new int[]{1, 1, 1, 1, 1, 1, 1, 1}, permissions(seller, PRINT));
        assertArrayEquals(new int[8], permissions(seller, STANDARD));
    }

    @Test
    public void salesmanAssignsServantsToACustomer() {
        long sales = staff(unique("Sid Sales"), false);
        long customer = customer("Cora Customer", sales);
        String oldName = unique("Olga Old");
        long old = staff(oldName, false);
        String helperName = unique("Hal Helper");
        long helper = staff(helperName, false);
        // Olga is seeded as the customer's current servant, so the screen must show her checked
        // and the save must drop her.
        synchronized (server.state()) {
            server.state().ordersV2.servants.put(customer, new ArrayList<>(Arrays.asList(old)));
        }
        signInUid(sales);
        MainActivity main = startMain();
        waitForContact(helper);
        selectTab(main, R.id.tab_bar_profile);
        main.findViewById(R.id.my_customers).performClick();
        MyCustomersActivity customers = openNext();
        ListView list = customers.findViewById(R.id.list_view);
        waitFor(() -> rows(list) == 1);
        // A customer row shows the name followed by the account in parentheses.
        assertEquals("Cora Customer(" + user(customer).info.account + ")", text(row(list, 0), R.id.name));
        list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));

        SelectServantsActivity servants = openNext();
        ListView candidates = servants.findViewById(R.id.list_view);
        waitFor(() -> servants.findViewById(R.id.search_edit).isEnabled());
        searchContact(servants, oldName);
        waitFor(() -> box(row(candidates, 0), R.id.check_box).isChecked());   // the current servant
        box(row(candidates, 0), R.id.check_box).performClick();
        box(searchContact(servants, helperName), R.id.check_box).performClick();
        shadowOf(servants).clickMenuItem(R.id.action_complete);
        waitFor(servants::isFinishing);

        assertEquals(servants.getString(R.string.select_servants_succeeded), ShadowToast.getTextOfLatestToast());
        synchronized (server.state()) {
            // The stored list is replaced rather than merged: once Olga is unchecked and Hal
            // checked, it holds only Hal.
            assertEquals(Arrays.asList(helper), server.state().ordersV2.servants.get(customer));
        }
    }

    @Test
    public void adminSetsTheInferiorsOfASuperiorSalesman() {
        long admin = admin(unique("Ada Admin"));
        String superiorName = unique("Sue Superior");
        long superior = staff(superiorName, false);
        String oldName = unique("Olga Old");
        long old = staff(oldName, false);
        String newName = unique("Ian Inferior");
        long inferior = staff(newName, false);
        synchronized (server.state()) {
            // Olga is seeded as the current inferior; after the save the superior's stored list
            // must hold Ian alone.
            server.state().ordersV2.inferiors.put(superior, new ArrayList<>(Arrays.asList(old)));
        }
        signInUid(admin);
        Activity settings = openSettings();
        waitForContact(inferior);
        settings.findViewById(R.id.set_salesmen_relationship).performClick();
        SalesmenRelationshipActivity superiors = openNext();
        // The same activity class serves both steps; the first instance is titled for choosing the
        // superior.
        assertEquals(superiors.getString(R.string.select_superior), superiors.getTitle().toString());
        View row = searchContact(superiors, superiorName);
        ((ListView) superiors.findViewById(R.id.list_view)).performItemClick(row, 0, 0);

        // Picking the superior opens a second instance, where the inferiors are checked.
        SalesmenRelationshipActivity inferiors = openNext();
        ListView list = inferiors.findViewById(R.id.list_view);
        searchContact(inferiors, oldName);
        waitFor(() -> box(row(list, 0), R.id.check_box).isChecked());         // the current inferior
        box(row(list, 0), R.id.check_box).performClick();
        box(searchContact(inferiors, newName), R.id.check_box).performClick();
        shadowOf(inferiors).clickMenuItem(R.id.action_complete);
        waitFor(inferiors::isFinishing);

        synchronized (server.state()) {
            assertEquals(Arrays.asList(inferior), server.state().ordersV2.inferiors.get(superior));
        }
    }

    // The screen of the first commit holds no processing (an empty layout, no calls): it opens and shows Up.
    @Test
    public void scannerProcessScreenOpensFromItsManifestEntry() {
        signInUid(staff("Sid Sales", false));
        AppCompatActivity screen = build(new Intent(app, OrderScannerProcessActivity.class));
        // The Up arrow is checked through the DISPLAY_HOME_AS_UP bit of the action bar's display
        // options.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}

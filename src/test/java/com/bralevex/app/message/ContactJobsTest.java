/*
 * Robolectric tests that drive the contacts screens against the test server. A salesman browses
 * and filters his contact list and opens a profile. The new-order form picks a customer through
 * the contacts screen, which it starts for a result. A customer dials or mails her salesman from
 * his profile. A customer's salesman is changed either by a salesman or from a scanned profile.
 * Each test seeds users on the server and starts the main screen with startMain. It then follows
 * the Intents each screen starts, hands picker results back with receiveResult, and at the end
 * checks the server's stored state.
 */
package com.bralevex.app.message;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.order_v2.CreateOrderActivity;
import com.bralevex.server.Model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts jobs: browse and search, pick for another screen, profile, assign a salesman. */
public class ContactJobsTest extends ChatTestBase {

    /** A customer of the salesman, added for these tests. */
    private static User newCustomer(String name) {
        // The mail is the lower-cased name with spaces turned into dots, plus System.nanoTime(),
        // so repeated calls with one name still add distinct accounts; e.g. "Cora Client" gives
        // cora.client.<nanos>@example.com. The last argument 0 is the value newBuyer in
        // OrderV1JobsTest also passes for a buyer.
        User user = server.user(server.addUser(name.toLowerCase().replace(' ', '.') + "." + System.nanoTime() + "@example.com", "secret", 0));
        // Name and salesman link are set on the User the server returns, and the later contact
        // lists of SALES rely on them to show this customer.
        user.info.name = name;
        user.info.salesmanId = uid(SALES);
        user.info.salesmanMail = SALES;
        return user;
    }

    /**
     * Reads the texts only once the adapter exists and holds exactly count entries, so a filter
     * still running is not read half-done. count is adapter entries, while the result is every
     * text shown; one contact row gives two texts, its name line and its role line.
     */
    private static List<String> rows(ListView list, int count) {
        settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return texts(list);
    }

    @Test
    public void browseAndSearchContacts() {
        User cora = newCustomer("Cora Client");
        MainActivity main = startMain(SALES, cora.info.account);
        ContactsActivity contacts = openContacts(main);
        ListView list = contacts.findViewById(R.id.list_view);
        // Cora is added by this test, so the list is read only after her name shows up.
        settle(() -> String.join(" ", texts(list)).contains("Cora Client"));
        List<String> all = texts(list);
        // Each row is the name followed by the account in parentheses; the list of SALES holds his
        // customers and also the admin.
        assertTrue(all.toString(), all.containsAll(Arrays.asList("Carla Customer(" + CUSTOMER + ")",
                "Cora Client(" + cora.info.account + ")", "Alex Admin(" + ADMIN + ")")));

        ((EditText) contacts.findViewById(R.id.search_edit)).setText("cora");
        // Typing "cora" leaves one adapter entry, whose texts are her label and the localized
        // customer role.
        assertEquals(Arrays.asList("Cora Client(" + cora.info.account + ")", contacts.getString(R.string.customer)), rows(list, 1));
        // The false flag is the plain click, as opposed to the true used in deleteConversation
        // before an item dialog; it opens the profile.
        clickRow(list, "Cora Client(" + cora.info.account + ")", false);
        Intent profile = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ContactProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile finds the user through the long "uid" extra.
        assertEquals(cora.uid(), profile.getLongExtra("uid", 0));
    }

    @Test
    public void pickCustomerForNewOrder() {
        MainActivity main = startMain(SALES, CUSTOMER);
        // The order form is started directly from an Intent, not through the main screen's UI.
        CreateOrderActivity order = start(CreateOrderActivity.class, new Intent(main, CreateOrderActivity.class));
        order.findViewById(R.id.customer_container).performClick();
        // The customer field starts ContactsActivity for a result; Robolectric only records it, so
        // the test starts the recorded Intent itself.
        ShadowActivity.IntentForResult pick = shadowOf(order).getNextStartedActivityForResult();
        ContactsActivity contacts = (ContactsActivity) startIntent(pick.intent);
        ListView list = contacts.findViewById(R.id.list_view);
        settle(() -> texts(list).contains("Carla Customer(" + CUSTOMER + ")"));
        // As a picker for an order, the contacts screen lists customers only, so the admin seen in
        // browseAndSearchContacts is absent.
        assertTrue(!String.join(" ", texts(list)).contains("Alex Admin"));   // customers only

        clickRow(list, "Carla Customer(" + CUSTOMER + ")", false);
        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
        // The picker's RESULT_OK and result Intent are handed to the form by hand, and that
        // delivery is what fills customer_name.
        shadowOf(order).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
        assertEquals("Carla Customer", ((TextView) order.findViewById(R.id.customer_name)).getText().toString());
    }

    @Test
    public void viewProfileAndCallOrMail() {
        // Here the customer signs in, and her salesman is the contact she opens.
        MainActivity main = startMain(CUSTOMER, SALES);
        ContactsActivity contacts = openContacts(main);
        ListView list = contacts.findViewById(R.id.list_view);
        settle(() -> texts(list).contains("Sam Salesman(" + SALES + ")"));
        clickRow(list, "Sam Salesman(" + SALES + ")", false);
        ContactProfileActivity profile = (ContactProfileActivity) startNext(contacts);
        // The profile shows the salesman's name, role, shop, phone and mail address.
        assertTrue(texts(profile.findViewById(android.R.id.content)).containsAll(Arrays.asList(
                "Sam Salesman", profile.getString(R.string.salesman), "Example Shop", "5550101", SALES)));

        profile.findViewById(R.id.mobile_phone_number).performClick();
        Intent dial = shadowOf(profile).getNextStartedActivity();
        // Tapping the phone number starts ACTION_DIAL with a tel: URI, which only opens the
        // dialer.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550101", dial.getDataString());
        profile.findViewById(R.id.email).performClick();
        // The mail tap starts a chooser, and the real ACTION_SEND Intent sits in its EXTRA_INTENT,
        // so it is unwrapped before the recipient is checked.
        Intent mail = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(SALES, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void salesmanAssignsAnotherSalesmanToCustomer() {
        User customer = newCustomer("Dora Draper");
        MainActivity main = startMain(SALES, customer.info.account);
        ContactsActivity contacts = openContacts(main);
        ListView list = contacts.findViewById(R.id.list_view);
        settle(() -> String.join(" ", texts(list)).contains("Dora Draper"));
        clickRow(list, "Dora Draper(" + customer.info.account + ")", false);
        ContactProfileActivity profile = (ContactProfileActivity) startNext(contacts);

        profile.findViewById(R.id.change_salesman).performClick();
        // Change salesman reopens ContactsActivity for a result, this time as a salesman picker.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        ContactsActivity salesmen = (ContactsActivity) startIntent(pick.intent);
        ListView salesmanList = salesmen.findViewById(R.id.list_view);
        settle(() -> texts(salesmanList).contains("Alex Admin(" + ADMIN + ")"));
        // No row carries the customer role label, so this picker lists salesmen only.
        assertTrue(!String.join(" ", texts(salesmanList)).contains(profile.getString(R.string.customer)));   // salesmen only
        clickRow(salesmanList, "Alex Admin(" + ADMIN + ")", false);
        // The picker's own code and Intent are forwarded unchanged; the profile then asks for
        // confirmation in a dialog.
        shadowOf(profile).receiveResult(pick.intent, shadowOf(salesmen).getResultCode(), shadowOf(salesmen).getResultIntent());

        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(profile::isFinishing);
        // The stored salesmanId is checked only after the profile has finished, which follows the
        // confirmed change.
        assertEquals(uid(ADMIN), server.user(customer.uid()).info.salesmanId);
    }

    @Test
    public void customerSetsScannedSalesmanAsOwn() {
        User customer = newCustomer("Ella Embroidery");
        MainActivity main = startMain(customer.info.account, SALES);
        // the profile the QR scanner opens for a scanned user: Alex is no contact of hers
        Intent scanned = new Intent(main, ContactProfileActivity.class).putExtra("uid", uid(ADMIN)).putExtra("from", 1);
        ContactProfileActivity profile = start(ContactProfileActivity.class, scanned);
        waitFor(() -> texts(profile.findViewById(android.R.id.content)).contains("Alex Admin"));

        // The customer takes the scanned admin as her salesman; after confirming, the server
        // record points to ADMIN's uid.
        profile.findViewById(R.id.set_as_salesman).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(profile::isFinishing);
        assertEquals(uid(ADMIN), server.user(customer.uid()).info.salesmanId);
    }
}

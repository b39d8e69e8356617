/*
 * Tests the invite screen for a seller and for a buyer, and the list of a seller's customers,
 * using the shared server fixture accounts. Outcomes are read from the server's user records, the
 * screen's text, the latest toast and the latest dialog.
 */
package com.bralevex.app.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.order_v2.MyCustomersActivity;
import com.bralevex.app.order_v2.SelectServantsActivity;
import com.bralevex.server.Model;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invite by e-mail, and a seller's customers. */
public class InviteAndCustomersJobsTest extends ProfileTestBase {

    private InviteActivity invite(String account) {
        MainActivity main = profileTab(account);
        click(main, R.id.invite);
        return next(main);
    }

    // Invite, seller: the invited account gets a generated password, shown on screen
    @Test
    public void sellerInvitesAUserAndSeesTheGeneratedPassword() {
        InviteActivity invite = invite("sales@example.com");
        type(invite, R.id.email, "invitee@example.com");
        shadowOf(invite).clickMenuItem(R.id.action_complete);
        waitFor(() -> invite.findViewById(R.id.invite_result).getVisibility() == View.VISIBLE);

        Model.User invitee = server.user("invitee@example.com");
        // The password on screen must equal the one the server generated for the new account, and
        // the invitee must become the seller's customer.
        assertEquals(app.getString(R.string.invite_result, "invitee@example.com", invitee.password),
                text(invite, R.id.invite_result));
        assertEquals(server.user("sales@example.com").uid(), invitee.info.salesmanId);

        // Sending to the same address again ends in the account-exists toast rather than a second
        // result.
        shadowOf(invite).clickMenuItem(R.id.action_complete);   // the same address again
        waitFor(() -> app.getString(R.string.account_exists).equals(ShadowToast.getTextOfLatestToast()));
    }

    // Invite, buyer: a plain invitation for their salesman, then the offer to send another
    @Test
    public void buyerInvitesAUserForTheirSalesman() {
        InviteActivity invite = invite("customer@example.com");
        type(invite, R.id.email, "friend@example.com");
        shadowOf(invite).clickMenuItem(R.id.action_complete);
        // The wait ends only when the latest dialog has a message view whose text is the
        // send-again question.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && app.getString(R.string.whether_send_invitation_again).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // The friend is attached to the buyer's salesman, not to the buyer.
        assertEquals(server.user("sales@example.com").uid(), server.user("friend@example.com").info.salesmanId);

        tap(dialog(), DialogInterface.BUTTON_POSITIVE);   // send another
        // Choosing to send another keeps the screen open with the e-mail field cleared.
        assertEquals("", text(invite, R.id.email));
    }

    @Test
    public void sellerListsTheirCustomers() {
        MainActivity main = profileTab("sales@example.com");
        // A seller's profile tab hides the delivery-address entry.
        assertEquals(View.GONE, main.findViewById(R.id.delivery_address).getVisibility());
        click(main, R.id.my_customers);
        MyCustomersActivity customers = next(main);
        ListView list = customers.findViewById(R.id.list_view);
        long sales = server.user("sales@example.com").uid();
        // The expected count is taken from the server under its lock, so customers that other
        // tests gave this seller are counted too.
        long expected;
        synchronized (server.state()) {
            expected = server.state().users.values().stream()
                    .filter(u -> u.info.role == 0 && u.info.salesmanId == sales).count();
        }
        waitFor(() -> list.getAdapter().getCount() == expected);

        // A customer row reads as the name followed by the account in parentheses. Tapping it
        // starts servant selection carrying that customer's uid.
        assertTrue(tapRow(list, "Carla Customer(customer@example.com)"));
        Intent servants = shadowOf(customers).getNextStartedActivity();
        assertEquals(SelectServantsActivity.class.getName(), servants.getComponent().getClassName());
        assertEquals(server.user("customer@example.com").uid(), servants.getLongExtra("customer_uid", 0));
    }
}

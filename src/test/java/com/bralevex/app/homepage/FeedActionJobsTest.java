/*
 * Exercises the actions on the feed detail screen: reporting an error in a feed, adding it to the
 * cart, buying it, e-mailing the salesman and switching the photo's ratio. Each test opens the
 * detail through the home page and acts on menus, popups and dialogs found through Robolectric's
 * shadows. It then checks the next started intent, the latest toast, or the stub server's report
 * and cart data read under its lock. The ratio test reopens the detail with the same intent to see
 * the stored choice take effect.
 */
package com.bralevex.app.homepage;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bralevex.app.R;
import com.bralevex.app.order_v2.CreateOrderActivity;
import com.bralevex.server.FeedData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Report an error, add to the cart, order, e-mail the salesman, switch the photo ratio. */
public class FeedActionJobsTest extends HomeTestSupport {

    /**
     * Clicks the given button, such as AlertDialog.BUTTON_POSITIVE, of the most recent dialog,
     * which must be an AlertDialog.
     */
    private static void pressDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /**
     * The server's open report for fid, read under the state lock.
     */
    private static FeedData.ErrorReport openReport(long fid) {
        synchronized (server.state()) {
            return server.state().feedData.openReports.get(fid);
        }
    }

    @Test
    public void reportErrorSubmitsThenUpdatesTheOpenReport() {
        // The report is filed while signed in as the salesman account.
        signIn("sales@example.com");
        FeedDetailActivity detail = openDetailFromHome(101);
        shadowOf(detail).clickMenuItem(R.id.action_report_error);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        ReportErrorActivity report = launch(ReportErrorActivity.class, intent);
        settle(() -> !ShadowDialog.getLatestDialog().isShowing());   // nothing stored yet
        assertEquals("SK-101", ((TextView) report.findViewById(R.id.feed_code)).getText().toString());

        // pick the second reason from the drop-down, fix the title, submit and confirm
        ((View) report.findViewById(R.id.error_reason).getParent()).performClick();
        // The reason drop-down opens as a popup window; its ListView is found inside the popup's
        // content.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView reasons = (ListView) find(popup.getContentView(), v -> v instanceof ListView);
        // Position 1 is the second entry, matching index 1 of the error_reason array read next.
        reasons.performItemClick(reasons.getChildAt(1), 1, 1);
        String reason = report.getResources().getStringArray(R.array.error_reason)[1];
        assertEquals(reason, ((TextView) report.findViewById(R.id.error_reason)).getText().toString());
        ((EditText) report.findViewById(R.id.feed_title)).setText("Plain silk, dyed");
        withText(report.getWindow().getDecorView(), report.getString(R.string.label_submit)).performClick();
        // Submitting first asks for confirmation; the positive button sends the report.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        settle(report::isFinishing);
        assertEquals(report.getString(R.string.submit_error_report_successfully), ShadowToast.getTextOfLatestToast());
        // The server now holds the open report for 101 with the chosen reason and the edited
        // title.
        assertEquals(reason, openReport(101).reason);
        assertEquals("Plain silk, dyed", openReport(101).itemTitle);

        // a second report is prefilled from the open one; the server answers 302 and the update replaces it
        ReportErrorActivity again = launch(ReportErrorActivity.class, intent);
        // The prefill arrives from the stored report, so the title is awaited before the reason is
        // compared.
        settle(() -> ((EditText) again.findViewById(R.id.feed_title)).getText().toString().equals("Plain silk, dyed"));
        assertEquals(reason, ((TextView) again.findViewById(R.id.error_reason)).getText().toString());
        ((EditText) again.findViewById(R.id.comment)).setText("Dyed blue");
        withText(again.getWindow().getDecorView(), again.getString(R.string.label_submit)).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // After the 302 answer a second AlertDialog asks whether to update; it is told from the
        // earlier one by its positive button reading alert_yes.
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && again.getString(R.string.alert_yes).contentEquals(
                        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        settle(again::isFinishing);
        assertEquals(again.getString(R.string.update_error_report_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("Dyed blue", openReport(101).comment);
    }

    @Test
    public void addToCartSendsTheChosenCount() {
        long uid = signIn("customer@example.com");
        FeedDetailActivity detail = openDetailFromHome(102);
        withText(detail.getWindow().getDecorView(), detail.getString(R.string.label_add_to_cart)).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View panel = popup.getContentView();
        // The count starts at 1: plus, plus, minus takes it 2, 3, 2.
        panel.findViewById(R.id.count_plus).performClick();
        panel.findViewById(R.id.count_plus).performClick();
        panel.findViewById(R.id.count_minus).performClick();
        assertEquals("2", ((TextView) panel.findViewById(R.id.count)).getText().toString());
        panel.findViewById(R.id.btn_confirm).performClick();
        // Confirming closes the panel at once; the toast appears later, and the server then holds
        // 2 of fid 102 in this user's cart.
        assertTrue(!popup.isShowing());
        settle(() -> detail.getString(R.string.added_to_cart_succeeded).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.state()) {
            assertEquals(Integer.valueOf(2), server.state().feedData.cart(uid).get(102L));
        }
    }

    @Test
    public void buyOpensCreateOrderForTheFeed() {
        signIn("customer@example.com");
        FeedDetailActivity detail = openDetailFromHome(202);
        detail.findViewById(R.id.buy).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        CreateOrderActivity order = launch(CreateOrderActivity.class, intent);
        // The order screen shows the feed's code and the signed-in customer's name.
        assertEquals("CT-202", ((TextView) order.findViewById(R.id.feed_code)).getText().toString());
        assertEquals("Carla Customer", ((TextView) order.findViewById(R.id.customer_name)).getText().toString());
    }

    @Test
    public void emailAsksTheSalesmanAboutTheFeed() {
        signIn("customer@example.com");
        FeedDetailActivity detail = openDetailFromHome(201);
        detail.findViewById(R.id.send_email_contaner).performClick();
        // The e-mail goes through a chooser; the ACTION_SEND intent travels in its EXTRA_INTENT.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("sales@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject is built from the feed's title and code: "Cotton twill" and "CT-201" give
        // "Question about Cotton twill (CT-201)".
        assertEquals("Question about Cotton twill (CT-201)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void photoRatioSwitchIsStoredAndUsedOnTheNextOpen() {
        FeedDetailActivity detail = openDetailFromHome(102);
        assertEquals(300, measuredPhotoHeight(detail));   // 1:1
        // The collect menu item switches the ratio and finishes the detail, so the next launch
        // with the same intent shows the new ratio.
        shadowOf(detail).clickMenuItem(R.id.action_collect);
        assertTrue(detail.isFinishing());
        FeedDetailActivity reopened = launch(FeedDetailActivity.class, detail.getIntent());
        assertEquals(200, measuredPhotoHeight(reopened));  // 3:2
        shadowOf(reopened).clickMenuItem(R.id.action_collect);
        // A second switch goes back to square, 300 high.
        assertEquals(300, measuredPhotoHeight(launch(FeedDetailActivity.class, detail.getIntent())));
    }

    /**
     * Measures the photo container at an exact width of 300 with no height limit, so its height
     * comes from the ratio alone: 300 for 1:1 and 300 × 2 / 3 = 200 for 3:2.
     */
    private static int measuredPhotoHeight(FeedDetailActivity activity) {
        View container = activity.findViewById(R.id.photo_container);
        container.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return container.getMeasuredHeight();
    }
}

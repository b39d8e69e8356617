/*
 * Robolectric tests of the order detail screen against an in-process server. Each test seeds
 * staff, customers and orders, signs one person in, then reaches the detail either from the first
 * row of the Order tab or by scanning an order QR from the Profile tab. loaded waits until the
 * order id label is filled in before any header check runs. The checks cover the header of a
 * rework order, step processing with and without permissions, completing an order, and editing the
 * due date, goods code and colour, each read back from the screen and from the server.
 */
package com.bralevex.app.order_v2;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import com.bralevex.app.MainActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.profile.QRCodeScannerActivity;
import com.bralevex.app.webservice.order_v2.OrderStep;
import com.bralevex.server.OrderV2Endpoints;
import com.bralevex.server.OrderV2Endpoints.Order;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.bralevex.server.OrderV2Endpoints.COMPLETED;
import static com.bralevex.server.OrderV2Endpoints.PRINT;
import static com.bralevex.server.OrderV2Endpoints.REWORK;
import static com.bralevex.server.OrderV2Endpoints.STANDARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order detail, opened from a list row or a scanned order QR. */
public class OrderV2DetailJobsTest extends OrderV2TestSupport {

    /** Main › Order tab › first row of the first tab › Detail, loaded. */
    private OrderDetailActivity openDetailFromList() {
        // Needs exactly one open order visible to the signed-in user: it waits for one row in the
        // first tab and opens that row's detail.
        MainActivity main = startMain();
        ListView open = tab(openOrderTab(main).getView(), 0);
        settle(() -> rows(open) == 1);
        row(open, 0).findViewById(R.id.detail_button).performClick();
        return loaded(openNext());
    }

    private static OrderDetailActivity loaded(OrderDetailActivity detail) {
        // A non-empty order id label marks the detail's load as finished; header assertions are
        // only safe after it.
        waitFor(() -> text(header(detail), R.id.order_id_value_view).length() > 0);
        return detail;
    }

    /** Main › Profile tab › Scan › the scanner reads the order QR › view (0) or process (1). */
    private OrderDetailActivity scanOrder(Order order, int choice) {
        MainActivity main = startMain();
        selectTab(main, R.id.tab_bar_profile);
        // the device has a camera (QRCodeReaderView refuses to start without one)
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        main.findViewById(R.id.scan).performClick();
        QRCodeScannerActivity scanner = openNext();
        // Calls the scanner's read callback directly with the order link built from the id, so no
        // camera frames are needed.
        scanner.onQRCodeRead("exampleapp://order/" + order.orderId, null);
        chooseItem(choice);
        return openNext();
    }

    private static View header(OrderDetailActivity detail) {
        return detail.getWindow().getDecorView();
    }

    @Test
    public void customerSeesTheOrderHeaderQrGoodsAssociatedOrderAndAttachments() {
        long sales = staff("Sid Sales", false);
        long customer = customer("Cora Customer", sales);
        // A completed Print order and a Rework order of the same customer; the rework is linked to
        // it below.
        Order original = order(sales, customer, PRINT, 202, null, 2);
        change(original, x -> x.state = COMPLETED);
        Order rework = order(sales, customer, REWORK, 0, "CT-202", 6);
        // The link and two attachments, one from each person, are written while holding the server
        // state's monitor.
        synchronized (server.state()) {
            rework.associatedOrderId = original.orderId;
            OrderV2Endpoints.addAttachment(server.state(), rework, sales, 0, "Use the spring palette", null);
            OrderV2Endpoints.addAttachment(server.state(), rework, customer, 0, "Deliver before noon", null);
        }
        // Signed in as the customer, so the list and detail are seen from the customer's side.
        signInUid(customer);
        OrderDetailActivity detail = openDetailFromList();

        View header = header(detail);
        assertEquals(display(rework), text(header, R.id.order_id_value_view));
        assertEquals("Cora Customer", text(header, R.id.customer_name_value_view));
        assertEquals("Sid Sales", text(header, R.id.order_creator_value_view));
        // The type line joins the rework tag, the "now" label and the name of step 0.
        assertEquals("[Rework] " + detail.getString(R.string.order_v2_now) + OrderStep.mStepsName[0],
                text(header, R.id.order_type_view));
        assertEquals("Cotton poplin", text(header, R.id.goods_title_value_view));   // the original's goods
        assertEquals(View.GONE, detail.findViewById(R.id.order_detail_container1).getVisibility());
        ListView list = detail.findViewById(R.id.list_view);
        // Two rows are expected, one for each attachment added above.
        waitFor(() -> rows(list) == 2);
        SimpleDraweeView qr = header.findViewById(R.id.info_image_view);
        // The QR counts as rendered once the drawee holds a BitmapDrawable.
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);

        // The associated-order row shows the original's number, and tapping it opens that order.
        // Because rework_enable defaults to true here, reading false proves the extra was sent as
        // false.
        assertEquals(display(original), text(header, R.id.order_attachment_id_text));
        header.findViewById(R.id.order_attachment_container).performClick();
        Intent link = lastStarted();
        assertEquals(original.orderId, link.getLongExtra("order_id", 0));
        assertFalse(link.getBooleanExtra("rework_enable", true));
    }

    @Test
    public void reworkOfAnOrderWithoutFeedShowsItsOwnGoods() {
        long sales = staff("Sid Sales", false);
        long customer = customer("Cora Customer", sales);
        Order original = order(sales, customer, STANDARD, 0, "NO-FEED-1", 2);   // no feed: its goodsInfo is null
        change(original, x -> x.state = COMPLETED);
        // The rework carries goods id 202 and no typed code. With the original having no feed, the
        // header shows the rework's own goods, whose code is CT-202.
        Order rework = order(sales, customer, REWORK, 202, null, 6);
        change(rework, x -> x.associatedOrderId = original.orderId);
        signInUid(sales);
        OrderDetailActivity detail = openDetailFromList();
        assertEquals("CT-202", text(header(detail), R.id.goods_code_value_view));
    }

    @Test
    public void scannedOrderQrOpensTheOrderToView() {
        long sales = staff("Sid Sales", false);
        Order o = order(sales, customer("Cora Customer", sales), STANDARD, 0, "SCAN-1", 6);
        // A different staff member scans the order and picks choice 0, view.
        signInUid(staff("Vic Viewer", false));
        OrderDetailActivity detail = loaded(scanOrder(o, 0));
        assertEquals(display(o), text(header(detail), R.id.order_id_value_view));
        // Opening for view sends for_process_order as 2; the default of -1 shows the extra was
        // actually set.
        assertEquals(2, detail.getIntent().getIntExtra("for_process_order", -1));
    }

    @Test
    public void processingAScannedOrderAsksForTheStepAndMovesItOn() {
        long sales = staff("Sid Sales", false);
        Order o = order(sales, customer("Cora Customer", sales), STANDARD, 0, "PROC-1", 6);
        // The order starts at step 1, with the creator recorded on that step.
        change(o, x -> {
            x.currentStep = 1;
            x.steps[1].users.add(sales);
        });
        long worker = staff("Wes Worker", false);
        OrderV2Endpoints.setPermissions(server, worker, STANDARD, 1, 2);   // accept and design
        signInUid(worker);
        OrderDetailActivity detail = scanOrder(o, 1);

        waitForDialog(detail.getString(R.string.order_v2_order_step_selector));   // code 9999: this step or the next
        // Choice 1 moves the order to the next step: the type label ends with the name of step 2,
        // and on the server currentStep is 2 and that step's users include the worker.
        chooseItem(1);
        waitFor(() -> text(header(detail), R.id.order_type_view).endsWith(OrderStep.mStepsName[2]));
        assertEquals(2, order(o.orderId).currentStep);
        assertTrue(order(o.orderId).steps[2].users.contains(worker));
    }

    /** The server's step rule: staff without a permission for this or the next step are refused. */
    @Test
    public void processingWithoutAPermittedStepIsRefused() {
        long sales = staff("Sid Sales", false);
        Order o = order(sales, customer("Cora Customer", sales), STANDARD, 0, "PROC-2", 6);
        long worker = staff("Pat Packer", false);
        OrderV2Endpoints.setPermissions(server, worker, STANDARD, 6);      // packing only
        signInUid(worker);
        OrderDetailActivity detail = scanOrder(o, 1);

        // A refusal leaves only the failure toast: the order stays at step 0, and that step still
        // has its single user.
        waitFor(() -> detail.getString(R.string.order_v2_process_order_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, order(o.orderId).currentStep);
        assertEquals(1, order(o.orderId).steps[0].users.size());
    }

    /** Staff without the first-two-steps permission, with one open standard order. */
    private Order staffsOrder() {
        // Signs the creator in, so openDetailFromList finds this as the only open order.
        long sales = staff("Sid Sales", false);
        Order o = order(sales, customer("Cora Customer", sales), STANDARD, 0, "STD-1", 6);
        signInUid(sales);
        return o;
    }

    @Test
    public void completeFinishesTheOrder() {
        Order o = staffsOrder();
        OrderDetailActivity detail = openDetailFromList();
        // Complete, then confirm; success is shown by the detail finishing, the success toast, and
        // the server state becoming COMPLETED.
        header(detail).findViewById(R.id.complete_order_container).performClick();
        pressButton(DialogInterface.BUTTON_POSITIVE);

        waitFor(detail::isFinishing);
        assertEquals(detail.getString(R.string.complete_order_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(COMPLETED, order(o.orderId).state);
    }

    @Test
    public void designatedDateChangeIsSavedAndShown() {
        Order o = staffsOrder();
        long due = o.designatedTime;
        OrderDetailActivity detail = openDetailFromList();
        View dateRow = header(detail).findViewById(R.id.order_designated_time_container);

        dateRow.performClick();
        pickDate(0);                                          // today is past its midnight
        // The rejected date leaves the error toast and the stored designatedTime unchanged.
        assertEquals(detail.getString(R.string.order_designated_time_error), ShadowToast.getTextOfLatestToast());
        assertEquals(due, order(o.orderId).designatedTime);

        dateRow.performClick();
        // A date nine days ahead is accepted: the server value must equal exactly what pickDate
        // returned, and the header shows it in the default date format.
        long chosen = pickDate(9);
        waitFor(() -> order(o.orderId).designatedTime == chosen);
        waitFor(() -> SimpleDateFormat.getDateInstance().format(new Date(chosen))
                .equals(text(header(detail), R.id.order_designated_time)));
    }

    @Test
    public void goodsCodeAndColourEditsAreSaved() {
        Order o = staffsOrder();
        OrderDetailActivity detail = openDetailFromList();

        header(detail).findViewById(R.id.goods_code_container).performClick();
        dialogEdit().setText("STD-900");
        pressButton(DialogInterface.BUTTON_POSITIVE);
        // Each edit is checked on the server and in the header within one wait, since the two may
        // update at different moments.
        waitFor(() -> "STD-900".equals(order(o.orderId).goodsCode)
                && "STD-900".equals(text(header(detail), R.id.goods_code_text)));

        header(detail).findViewById(R.id.goods_color_container).performClick();
        // Colour follows the same dialog path as the code, saved to the order's color field.
        dialogEdit().setText("Crimson");
        pressButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Crimson".equals(order(o.orderId).color)
                && "Crimson".equals(text(header(detail), R.id.goods_color_text)));
    }
}

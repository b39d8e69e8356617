/*
 * Tests the order detail's sub-screens: the production requirement, its history, the planned step
 * dates, the step timeline and the QR sheet. Requirements and step data are written straight into
 * the server's order records. Each screen is opened from the order detail or built from the intent
 * the detail would send. Results are read back from the server state under its lock, or from the
 * result intent of the finished activity. Step rows are addressed by step number, and a date
 * picked in the dialog is compared as the local-midnight time that the pick helper returns.
 */
package com.bralevex.app.order_v2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.R;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.webservice.order_v2.OrderStep;
import com.bralevex.server.OrderV2DetailEndpoints;
import com.bralevex.server.OrderV2Endpoints.Order;
import com.bralevex.server.OrderV2Endpoints.Requirement;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.bralevex.server.OrderV2Endpoints.PRINT;
import static com.bralevex.server.OrderV2Endpoints.SHIPPING;
import static com.bralevex.server.OrderV2Endpoints.STANDARD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The production requirement and its history, step dates, the step timeline, the order QR sheet. */
public class OrderV2RequirementStepJobsTest extends OrderV2DetailTestSupport {

    private static Requirement requirement(Order o, String count, String remark, long submitTime) {
        Requirement r = new Requirement();
        r.orderId = o.orderId;
        // The id is the order id times ten plus the count of existing versions; for example, order
        // 7 with one version already gets 71.
        r.orderProductionRequirementId = o.orderId * 10 + o.requirements.size();
        r.orderNumber = count;
        r.orderRemark = remark;
        // The submit time is what the history list sorts and labels versions by.
        r.submitTime = submitTime;
        // The version is appended through change, so it lands in the server's own order record.
        change(o, x -> x.requirements.add(r));
        return r;
    }

    private static List<Requirement> requirementsOf(Order o) {
        synchronized (server.state()) {
            // The list is copied inside the lock, so the test works on a snapshot rather than the
            // live server list.
            return new ArrayList<>(o.requirements);
        }
    }

    private static String edit(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void creatorEditsTheRequirementWithAPhoto() {
        long sales = staff("Sid Sales", false);
        // A Print order with feed 202 and no goods code; the form must take its default size from
        // feed 202.
        Order o = order(sales, customer("Cora Customer", sales), PRINT, 202, null, 6);
        signInUid(sales);
        OrderDetailActivity detail = openDetail();
        // Edit rights are awaited first, so the requirement form opens editable.
        waitForEditRights(detail);
        OrderRequirementActivity form = openFromDetail(detail, R.id.order_requirement_container);
        assertEquals(server.state().feeds.get(202L).size, edit(form, R.id.feed_size));   // the goods' size as default

        ((EditText) form.findViewById(R.id.feed_count)).setText("120 m");
        ((EditText) form.findViewById(R.id.color_requirement)).setText("Pantone 19-4052");
        // The gallery bytes are kept so they can be compared byte for byte with the attachment the
        // server stored.
        byte[] picture = galleryPicture("o22-layout.jpg");
        form.findViewById(R.id.upload_photo).performClick();
        chooseItem(0);                                          // gallery
        pickPicture(form, "o22-layout.jpg");
        assertEquals(View.VISIBLE, form.findViewById(R.id.photo).getVisibility());
        shadowOf(form).clickMenuItem(R.id.action_complete);
        waitFor(form::isFinishing);

        assertEquals(form.getString(R.string.submit_order_requirement_succeeded), ShadowToast.getTextOfLatestToast());
        Requirement saved = requirementsOf(o).get(0);
        assertEquals("120 m", saved.orderNumber);
        assertEquals("Pantone 19-4052", saved.orderDyeing);
        assertEquals(server.state().feeds.get(202L).size, saved.orderSize);
        assertArrayEquals(picture, OrderV2DetailEndpoints.file(server, saved.orderImageAttachment));
    }

    @Test
    public void historyListsVersionsNewestFirstAndOpensOneReadOnly() {
        long sales = staff("Sid Sales", false);
        Order o = order(sales, customer("Cora Customer", sales), STANDARD, 0, "REQ-2", 6);
        // Two versions one day apart, the older two days back; the form must show the newer one's
        // 150 m, and the history must list it first.
        long first = System.currentTimeMillis() - 2 * DAY;
        requirement(o, "100 m", "first draft", first);
        requirement(o, "150 m", "final", first + DAY);
        signInUid(sales);
        OrderRequirementActivity current = openFromDetail(openDetail(), R.id.order_requirement_container);
        waitFor(() -> "150 m".equals(edit(current, R.id.feed_count)));

        current.findViewById(R.id.order_requirement_history).performClick();
        OrderRequirementHistoryActivity history = openNext();
        ListView list = history.findViewById(R.id.list_view);
        waitFor(() -> rows(list) == 2);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals(format.format(new Date(first + DAY)), ((TextView) row(list, 0)).getText().toString());
        View older = row(list, 1);
        // ListView item positions count header views, so the second data row is clicked at 1 plus
        // the header count.
        list.performItemClick(older, 1 + list.getHeaderViewsCount(), 0);

        OrderRequirementActivity past = openNext();
        // An old version opens read-only: its title is its submit time, its fields are disabled
        // and it has no history link.
        assertEquals(format.format(new Date(first)), past.getTitle().toString());
        assertEquals("100 m", edit(past, R.id.feed_count));
        assertEquals("first draft", edit(past, R.id.remarks));
        assertFalse(past.findViewById(R.id.feed_count).isEnabled());
        assertEquals(View.GONE, past.findViewById(R.id.order_requirement_history).getVisibility());
    }

    /** Taps the row of the step-time list and picks the date days from today; returns local midnight of it. */
    private static long planStep(OrderStepTimeActivity screen, int row, int daysFromToday) {
        ListView list = screen.findViewById(R.id.order_step_list_view);
        // The row index is used as both position and id for the click, since step rows are
        // addressed by step number.
        list.performItemClick(row(list, row), row, row);
        return pickDate(daysFromToday);
    }

    private static String due(OrderStepTimeActivity screen, int row) {
        ListView list = screen.findViewById(R.id.order_step_list_view);
        return text(row(list, row), R.id.step_due_time);
    }

    private static long[] plannedTimes(Order o) {
        synchronized (server.state()) {
            // There is one slot per step of the order, so the length follows the order type; for
            // the Shipping order below it is six.
            long[] times = new long[o.steps.length];
            for (int p = 0; p < times.length; p++) {
                times[p] = o.steps[p].designatedTime;
            }
            return times;
        }
    }

    @Test
    public void staffPlansTheStepDatesUpToTheLastStep() {
        long sales = staff("Sid Sales", false);
        Order o = order(sales, customer("Cora Customer", sales), STANDARD, 0, "STEP-1", 12);
        // Step 1 gets a plan for tomorrow before the screen opens. Waiting for its due cell shows
        // the stored plans have loaded, and that plan must come through the save unchanged.
        long accepted = System.currentTimeMillis() + DAY;
        change(o, x -> x.steps[1].designatedTime = accepted);
        signInUid(sales);
        OrderStepTimeActivity plan = openFromDetail(openDetail(), R.id.step_due_date_container);
        waitFor(() -> !due(plan, 1).isEmpty());

        // Step 2 is planned three days out and step 8 ten days out. Step 3 is never touched and
        // must stay 0.
        long design = planStep(plan, 2, 3);
        long done = planStep(plan, 8, 10);
        // The due cell shows the picked day in the default date format.
        assertEquals(java.text.DateFormat.getDateInstance().format(new Date(done)), due(plan, 8));
        shadowOf(plan).clickMenuItem(R.id.action_complete);
        waitFor(plan::isFinishing);

        long[] planned = plannedTimes(o);
        assertEquals(accepted, planned[1]);
        assertEquals(design, planned[2]);
        assertEquals(done, planned[8]);
        assertEquals(0, planned[3]);
    }

    /** Types with fewer steps (4, 5) keep each row's step number when the planned times load. */
    @Test
    public void shippingStepDatesStayOnTheirSteps() {
        long sales = staff("Sid Sales", false);
        Order o = order(sales, customer("Cora Customer", sales), SHIPPING, 0, "STEP-2", 12);
        long accepted = System.currentTimeMillis() + DAY;
        change(o, x -> x.steps[1].designatedTime = accepted);
        signInUid(sales);
        OrderStepTimeActivity plan = build(new Intent(app, OrderStepTimeActivity.class)   // as the detail opens it
                .putExtra("ORDER_TYPE", SHIPPING).putExtra("ORDER_DEAD_LINE", o.designatedTime)
                .putExtra("ORDER_ID", o.orderId).putExtra("STEP_TIME_FOR", 1).putExtra("EDITABLE", true));
        waitFor(() -> !due(plan, 1).isEmpty());

        // In a Shipping order row 2 still maps to step 2, so the six slots read 0, accepted, the
        // new pick, then zeros.
        long quality = planStep(plan, 2, 4);
        shadowOf(plan).clickMenuItem(R.id.action_complete);
        waitFor(plan::isFinishing);
        assertArrayEquals(new long[]{0, accepted, quality, 0, 0, 0}, plannedTimes(o));
    }

    @Test
    public void stepDatesWithinADeadlineAreReturnedToTheCaller() {
        long deadline = System.currentTimeMillis() + 10 * DAY;
        // With no order id and STEP_TIME_FOR of 0, the screen hands the picked dates back in its
        // result intent, which the test reads from the finished activity.
        OrderStepTimeActivity plan = build(new Intent(app, OrderStepTimeActivity.class)
                .putExtra("ORDER_TYPE", STANDARD).putExtra("ORDER_DEAD_LINE", deadline).putExtra("STEP_TIME_FOR", 0));

        long accept = planStep(plan, 1, 2);
        planStep(plan, 2, 12);                                 // after the deadline: refused
        assertEquals(plan.getString(R.string.order_v2_invalidate_order_dead_line), ShadowToast.getTextOfLatestToast());
        shadowOf(plan).clickMenuItem(R.id.action_complete);

        assertTrue(plan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(plan).getResultCode());
        long[] times = shadowOf(plan).getResultIntent().getLongArrayExtra("step_time");
        // The result holds 18 longs: the nine planned times by step, then from index 9 + row the
        // step number of each of the nine rows, which here equals the row.
        assertEquals(18, times.length);
        assertEquals(accept, times[1]);
        // Step 2 stays 0 because the date past the deadline was refused.
        assertEquals(0, times[2]);
        for (int row = 0; row < 9; row++) {
            assertEquals(row, times[9 + row]);
        }
    }

    @Test
    public void timelineShowsPlannedDatesUsersAndTheCurrentStep() {
        long sales = staff("Sid Sales", false);
        long designer = staff("Dana Designer", false);
        Order o = order(sales, customer("Cora Customer", sales), STANDARD, 0, "STEP-3", 12);
        long planned = System.currentTimeMillis() + 3 * DAY;
        long started = System.currentTimeMillis() - DAY;
        // Step 2 is current and was entered a day ago, after step 1. Only step 2 gets a planned
        // date, so step 3 must show the no-date text.
        change(o, x -> {
            x.currentStep = 2;
            x.steps[1].users.add(designer);
            x.steps[1].startTime = started - DAY;
            x.steps[2].users.add(designer);
            x.steps[2].startTime = started;
            x.steps[2].designatedTime = planned;
        });
        signInUid(sales);
        OrderStepsDetailActivity steps = openFromDetail(openDetail(), R.id.order_steps_container);
        View design = steps.findViewById(R.id.order_step2_view);
        waitFor(() -> text(design, R.id.text_view_step_info1).length() > 0);

        // Step 2's view shows the type and step name, the planned date as yy-MM-dd, each user
        // followed by a space, and when the step was entered.
        assertEquals("[Standard] " + OrderStep.mStepsName[2], text(design, R.id.text_view_step_info1));
        assertEquals(new SimpleDateFormat("yy-MM-dd", Locale.CHINA).format(new Date(planned)), text(design, R.id.time_line_date_view));
        assertEquals("Dana Designer ", text(design, R.id.text_view_step_info2));
        assertEquals(steps.getString(R.string.enter_step_when,
                new SimpleDateFormat("yy-MM-dd HH:mm ", Locale.CHINA).format(new Date(started)), OrderStep.mStepsName[2]),
                text(design, R.id.text_view_step_info3));
        // The current step shows the active marker, and a later step shows the inactive one.
        assertEquals(View.VISIBLE, design.findViewById(R.id.time_line_active_view).getVisibility());
        View production = steps.findViewById(R.id.order_step3_view);
        assertEquals(View.VISIBLE, production.findViewById(R.id.time_line_inactive_view).getVisibility());
        assertEquals(steps.getString(R.string.order_v2_no_step_time), text(production, R.id.time_line_date_view));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void orderQrSavesAndSharesThePrintableSheet() {
        long sales = staff("Sid Sales", false);
        Order o = order(sales, customer("Cora Customer", sales), STANDARD, 0, "QR-1", 6);
        requirement(o, "80 m", "Deliver in two rolls", System.currentTimeMillis() - DAY);
        signInUid(sales);
        // Storage permission is granted before the screen opens, so the save runs with write
        // access already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OrderQRCodeActivity qr = openFromDetail(openDetail(), R.id.order_info_container);
        waitFor(() -> ((ImageView) qr.findViewById(R.id.order_qrcode)).getDrawable() != null);
        assertEquals(display(o), text(qr.getWindow().getDecorView(), R.id.order_id));

        shadowOf(qr).clickMenuItem(R.id.action_save);
        // The sheet is saved in the app's root directory under the displayed order id, and the
        // toast ends with its path.
        File sheet = new File(AppDirectories.rootDir, display(o) + ".jpg");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(sheet.getPath()));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decoding bounds only reads the width and height without loading the pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sheet.getPath(), size);
        assertEquals(1190, size.outWidth);
        assertEquals(1684, size.outHeight);

        shadowOf(qr).clickMenuItem(R.id.action_share);
        // Sharing starts a chooser whose EXTRA_INTENT is an ACTION_SEND. It exposes the sheet as a
        // content URI, backed by order_qrcode.jpg written to the external cache.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);   // the chooser
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertTrue(new File(qr.getExternalCacheDir(), "order_qrcode.jpg").length() > 0);
    }
}

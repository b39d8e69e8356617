/*
 * Robolectric tests for OrderAttachmentActivity, a chat-like attachment list with a message input,
 * used in three places. It opens for an order from its detail, for one step of the order's steps
 * screen, and from the create-order form, where attachments are gathered before the order exists.
 * send, more and record drive the input. Each test waits for list rows, then reads the server's
 * stored attachments under server.state() to check author, text, content type and uploaded bytes.
 * The content types in use are 0 text, 1 picture, 2 voice and 3 video.
 */
package com.bralevex.app.order_v2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.message.ContactsActivity;
import com.bralevex.app.message.ImageViewActivity;
import com.bralevex.server.OrderV2DetailEndpoints;
import com.bralevex.server.OrderV2Endpoints;
import com.bralevex.server.OrderV2Endpoints.Attachment;
import com.bralevex.server.OrderV2Endpoints.Order;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import audio.recorder.widget.AudioRecordButton;

import static com.bralevex.server.OrderV2Endpoints.STANDARD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order attachments, step attachments, and attachments collected for a new order. */
public class OrderV2AttachmentJobsTest extends OrderV2DetailTestSupport {

    /** Types the text and sends it with the keyboard's send action. */
    private static void send(Activity attachments, String text) {
        // The input is a MessageInput; the text goes into its inner EditText.
        EditText edit = ((com.stfalcon.chatkit.messages.MessageInput) attachments.findViewById(R.id.input)).getInputEditText();
        edit.setText(text);
        // Calling onEditorAction with IME_ACTION_SEND acts as the keyboard's send key.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /** The input row's attachments button, then one of the options (0 gallery, 1 camera, 2 video). */
    private static void more(Activity attachments, int option) {
        ArrayList<View> found = new ArrayList<>();
        // The attachments button inside the input is found by its content description.
        attachments.findViewById(R.id.input).findViewsWithText(found, "attachments", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        GridView more = attachments.findViewById(R.id.more);
        // The option is a position in the grid's adapter; the click acts on a cell bound fresh by
        // getView.
        more.getAdapter().getView(option, null, more).performClick();
    }

    private static ListView list(Activity attachments) {
        return attachments.findViewById(R.id.attachment_list);
    }

    private static List<Attachment> attachmentsOf(Order order) {
        // Copying while holding the server lock gives the test a snapshot of the order's
        // attachments.
        synchronized (server.state()) {
            return new ArrayList<>(order.attachments);
        }
    }

    @Test
    public void staffAddsATextAndAPhotoToAnOrderAndOpensThePhoto() {
        long sales = staff("Sid Sales", false);
        long customer = customer("Cora Customer", sales);
        Order o = order(sales, customer, STANDARD, 0, "ATT-1", 6);
        synchronized (server.state()) {
            // A text (type 0) by the customer is seeded before the screen opens, so the list
            // starts with one row.
            OrderV2Endpoints.addAttachment(server.state(), o, customer, 0, "Match the navy sample", null);
        }
        signInUid(sales);
        Activity attachments = openFromDetail(openDetail(), R.id.add_attachment_container);
        ListView list = list(attachments);
        waitFor(() -> rows(list) == 1);
        assertEquals("Match the navy sample", text(row(list, 0), R.id.content));

        send(attachments, "Use recycled cotton");
        waitFor(() -> rows(list) == 2);
        // The returned picture bytes are compared later with the file the server stored.
        byte[] picture = galleryPicture("o19-swatch.jpg");
        more(attachments, 0);
        pickPicture(attachments, "o19-swatch.jpg");
        waitFor(() -> rows(list) == 3);

        // Stored in order: the seeded text, the sent text by the signed-in sales uid, then the
        // picture, type 1, whose bytes sit at its url.
        List<Attachment> stored = attachmentsOf(o);
        assertEquals("Use recycled cotton", stored.get(1).content);
        assertEquals(sales, stored.get(1).uid);
        assertEquals(1, stored.get(2).contentType);
        assertArrayEquals(picture, OrderV2DetailEndpoints.file(server, stored.get(2).url));
        row(list, 2).findViewById(R.id.image).performClick();
        Intent viewer = lastStarted();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the picture's server url in "image_url".
        assertEquals(stored.get(2).url, viewer.getStringExtra("image_url"));
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and the pointer sits at (1, 1).
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /**
     * Holds the record button for the time (the screen measures it on the wall clock) while the
     * microphone records the clip; returns the clip file.
     */
    private static File record(Activity attachments, AudioRecordButton button, byte[] clip, long millis) {
        touch(button, MotionEvent.ACTION_DOWN);
        // The path the screen records into lives in its private audioFilePath field, read by
        // reflection after ACTION_DOWN.
        File file = new File(ReflectionHelpers.<String>getField(attachments, "audioFilePath"));
        write(file, clip);                                      // what the microphone records
        // Both clocks move: idleFor advances the looper's clock for posted work, and the real
        // sleep advances the wall clock the length is measured on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        touch(button, MotionEvent.ACTION_UP);
        return file;
    }

    /** The 2 s rule of voice clips: a shorter one is dropped; a longer one is sent and plays. */
    @Test
    public void voiceClipsUnderTwoSecondsAreDroppedLongerOnesAreSentAndPlay() {
        long sales = staff("Sid Sales", false);
        Order o = order(sales, customer("Cora Customer", sales), STANDARD, 0, "ATT-2", 6);
        signInUid(sales);
        // RECORD_AUDIO is granted before the screen is built and the button is pressed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity attachments = build(new Intent(app, OrderAttachmentActivity.class)   // as the detail opens it
                .putExtra("title", app.getString(R.string.order_v2_view_and_add_attachment))
                .putExtra("editable", true).putExtra("order_id", o.orderId));
        ListView list = list(attachments);
        ArrayList<View> found = new ArrayList<>();
        // The voice toggle, also found by content description, brings up the record button.
        attachments.findViewById(R.id.input).findViewsWithText(found, "voice", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        AudioRecordButton button = find(attachments.findViewById(R.id.input), AudioRecordButton.class);

        // 500 ms is under 2 s, so a too-short toast is shown and the clip file is deleted.
        File tooShort = record(attachments, button, "a short clip".getBytes(StandardCharsets.UTF_8), 500);
        assertEquals(attachments.getString(R.string.recorder_too_short), ShadowToast.getTextOfLatestToast());
        assertFalse(tooShort.exists());

        byte[] clip = "a three second clip".getBytes(StandardCharsets.UTF_8);
        // 2200 ms is over the 2 s limit; the clip is sent with its length in whole seconds, at
        // least 2.
        record(attachments, button, clip, 2200);
        waitFor(() -> rows(list) == 1);
        Attachment sent = attachmentsOf(o).get(0);
        assertEquals(2, sent.contentType);
        assertTrue(sent.content, Integer.parseInt(sent.content) >= 2);   // whole seconds
        assertArrayEquals(clip, OrderV2DetailEndpoints.file(server, sent.url));
        // The row shows the seconds followed by two apostrophes, e.g. 2''.
        assertEquals(sent.content + "''", text(row(list, 0), R.id.duration));

        // ShadowMediaPlayer plays only data sources registered with it, so the clip's url with
        // this Referer header is registered as 3000 ms long.
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", "pics.example");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(sent.url), headers),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(list, 0).findViewById(R.id.audio).performClick();
        // After the looper runs, the play-state icon is an AnimationDrawable, showing that
        // playback started.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ImageView) row(list, 0).findViewById(R.id.play_state)).getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void staffAddsAVideoToOneStep() {
        long sales = staff("Sid Sales", false);
        Order o = order(sales, customer("Cora Customer", sales), STANDARD, 0, "ATT-3", 6);
        signInUid(sales);
        OrderStepsDetailActivity steps = openFromDetail(openDetail(), R.id.order_steps_container);
        View step1 = steps.findViewById(R.id.order_step1_view);
        // Step 1's info text shows only after the steps have loaded, so it is awaited before the
        // click.
        waitFor(() -> text(step1, R.id.text_view_step_info1).length() > 0);
        step1.findViewById(R.id.info_container).performClick();
        Activity attachments = openNext();
        // The attachment screen opened from step 1 carries step_id 1.
        assertEquals(1, attachments.getIntent().getIntExtra("step_id", -1));

        more(attachments, 2);                                  // video: the recorder answers with its file
        Intent recorder = lastStarted();
        File video = new File(app.getExternalCacheDir(), "o20-clip.mp4");
        byte[] clip = "a recorded clip".getBytes(StandardCharsets.UTF_8);
        write(video, clip);
        // The recorder's answer is given by hand: RESULT_OK with a video_path pointing at the
        // written file.
        shadowOf(attachments).receiveResult(recorder, Activity.RESULT_OK, new Intent().putExtra("video_path", video.getPath()));
        ListView list = list(attachments);
        waitFor(() -> rows(list) == 1);

        List<Attachment> stored;
        synchronized (server.state()) {
            // Step attachments are kept per step id; step 1 gets one video, type 3, and the
            // order's own list stays empty.
            stored = new ArrayList<>(o.stepAttachments.get(1));
        }
        assertEquals(1, stored.size());
        assertEquals(3, stored.get(0).contentType);
        assertArrayEquals(clip, OrderV2DetailEndpoints.file(server, stored.get(0).url));
        assertTrue(attachmentsOf(o).isEmpty());
    }

    @Test
    public void attachmentsCollectedOnTheCreateFormGoWithTheNewOrder() {
        long sales = staff("Sid Sales", false);
        long customer = customer("Cora Customer", sales);
        signInUid(sales);
        MainActivity main = startMain();
        waitForContact(customer);
        openOrderTab(main);
        ((Toolbar) main.findViewById(R.id.top_tab_bar_toolbar)).getMenu().performIdentifierAction(R.id.action_create, 0);
        CreateOrderActivity form = openNext();

        ((View) form.findViewById(R.id.attachment_count).getParent()).performClick();
        Intent request = lastStarted();
        OrderAttachmentActivity attachments = build(request);
        send(attachments, "Two rolls, 50 m each");
        byte[] picture = galleryPicture("o21-sample.jpg");
        more(attachments, 0);
        pickPicture(attachments, "o21-sample.jpg");
        waitFor(() -> rows(list(attachments)) == 2);
        // The screen's result is read after finish(), and the form shows 2, the number of
        // attachments collected.
        attachments.finish();
        shadowOf(form).receiveResult(request, shadowOf(attachments).getResultCode(), shadowOf(attachments).getResultIntent());
        assertEquals("2", ((TextView) form.findViewById(R.id.attachment_count)).getText().toString());

        form.findViewById(R.id.customer_container).performClick();
        Intent pick = lastStarted();
        ContactsActivity contacts = build(pick);
        ListView customers = contacts.findViewById(R.id.list_view);
        waitFor(() -> rows(customers) == 1);
        // The only customer is picked, and the result goes back to the form as in
        // pickCustomerForNewOrder.
        customers.performItemClick(row(customers, 0), 0, 0);
        shadowOf(form).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        form.findViewById(R.id.order_type_container).performClick();
        chooseItem(0);
        form.findViewById(R.id.feed_code_container).performClick();
        // The feed code is typed into the dialog's field and confirmed with its positive button.
        dialogEdit().setText("ATT-4");
        pressButton(android.content.DialogInterface.BUTTON_POSITIVE);
        ((View) form.findViewById(R.id.order_designated_time).getParent()).performClick();
        pickDate(3);
        form.findViewById(R.id.create_order_button).performClick();
        // The form finishes once the order is created on the server.
        waitFor(form::isFinishing);

        // The customer's first order carries both attachments in the order collected, the text
        // first and then the picture, type 1.
        List<Attachment> stored = attachmentsOf(OrderV2Endpoints.ordersOf(server, customer).get(0));
        assertEquals(2, stored.size());
        assertEquals("Two rolls, 50 m each", stored.get(0).content);
        assertEquals(1, stored.get(1).contentType);
        assertArrayEquals(picture, OrderV2DetailEndpoints.file(server, stored.get(1).url));
    }
}

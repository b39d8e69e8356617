/*
 * Tests the camera and video screens and the cropper's colour screen in native graphics mode, so
 * Bitmap encoding and decoding work on real pixels. The camera and recorder libraries get their
 * input through static setScene calls, which are cleared after each test. The attachment tests
 * create a fresh salesman and order on the test server and open the attachment screen. The screen
 * each click starts is only recorded by Robolectric, so the test builds it from the recorded
 * Intent. Each test then checks the result code and the file, path or URI the screen returns.
 */
package com.bralevex.app.camera;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import com.bralevex.app.R;
import com.bralevex.app.ServerTestBase;
import com.bralevex.app.order_v2.OrderAttachmentActivity;
import com.bralevex.app.widget.CameraActivity;
import com.bralevex.app.widget.VideoPlayerActivity;
import com.bralevex.app.widget.VideoRecorderActivity;
import com.bralevex.server.OrderV2Endpoints;
import com.daasuu.camerarecorder.CameraRecorder;
import com.google.android.cameraview.CameraView;
import com.theartofdev.edmodo.cropper.InvertColorActivity;
import com.zhy.view.flowlayout.TagFlowLayout;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera and video screens and the cropper's colour screen; the devices are the stand-ins, fed with the test's scene. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest extends ServerTestBase {

    /** A JPEG of one colour, as a camera would encode it. */
    static byte[] jpeg(int color, int width, int height) {
        // An ARGB_8888 bitmap filled with one colour, encoded at quality 95; JPEG is lossy, so
        // callers compare decoded pixels with a tolerance, not exactly.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * The scenes are static, so clearing them after each test keeps one test's scene from feeding
     * the next.
     */
    @After
    public void clearScenes() {
        CameraView.setScene(null);
        CameraRecorder.setScene(null);
    }

    @Test
    public void takesOnePhotoWithFilterTags() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraView.setScene(jpeg(Color.rgb(200, 30, 40), 320, 240));
        File output = new File(app.getCacheDir(), "x1.jpg");
        Intent intent = new Intent(app, CameraActivity.class)
                .putExtra("output_path", output.getPath())
                .putExtra("show_filters_menu", true);
        Activity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();

        // Opens the filter menu, picks the tag at index 1 and confirms; the result's title must
        // then be product_names[1].
        camera.findViewById(R.id.filter_menu).performClick();
        ((TagFlowLayout) camera.findViewById(R.id.name_selector)).getChildAt(1).performClick();
        camera.findViewById(R.id.confirm_button).performClick();
        // Taking the photo writes output_path and finishes the activity asynchronously, hence the
        // wait.
        camera.findViewById(R.id.photo_button).performClick();
        waitFor(camera::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Bundle filters = shadowOf(camera).getResultIntent().getBundleExtra("search_filters");
        assertEquals(app.getResources().getStringArray(R.array.product_names)[1], filters.getString("title"));
        // A technique left unselected comes back as an empty string rather than as a missing key.
        assertEquals("", filters.getString("technique"));
        Bitmap saved = BitmapFactory.decodeFile(output.getPath());
        assertEquals(320, saved.getWidth());
        // The centre of the 320 by 240 image; each channel may differ by up to 7 from the scene's
        // colour to allow for JPEG rounding, and a failure shows the pixel as eight hex digits.
        int pixel = saved.getPixel(160, 120);
        assertTrue(String.format("%08x", pixel), Math.abs(Color.red(pixel) - 200) < 8
                && Math.abs(Color.green(pixel) - 30) < 8 && Math.abs(Color.blue(pixel) - 40) < 8);
    }

    /**
     * The attachments of a new order of a new salesman, opened as the order's detail screen opens
     * them for a salesman (OrderDetailActivity.openAttachments); with a video attachment when given.
     */
    private Activity openAttachments(String videoUrl) {
        // nanoTime makes the account name unique, so each call's order belongs to a new salesman
        // with no earlier data.
        long salesman = server.addUser("x" + System.nanoTime() + "@example.com", "secret1", 1);
        long customer = server.user("customer@example.com").uid();
        // The deadline is a week ahead: 7 * 24 * 3600 = 604800 in int, then times 1000L in long,
        // giving 604800000 ms.
        OrderV2Endpoints.Order order = OrderV2Endpoints.addOrder(server, salesman, customer, OrderV2Endpoints.STANDARD,
                101, null, System.currentTimeMillis() + 7 * 24 * 3600 * 1000L);
        if (videoUrl != null) {
            synchronized (server.state()) {
                OrderV2Endpoints.addAttachment(server.state(), order, salesman, 3, null, videoUrl);
            }
        }
        signIn(server.user(salesman).info.account);
        Intent intent = new Intent(app, OrderAttachmentActivity.class)
                .putExtra("title", app.getString(R.string.order_v2_view_and_add_attachment))
                .putExtra("editable", true)
                .putExtra("order_id", order.orderId);
        Activity attachments = Robolectric.buildActivity(OrderAttachmentActivity.class, intent).setup().get();
        ListView list = attachments.findViewById(R.id.attachment_list);
        // The adapter also counts a header and a footer, so without a video the list waits for 2
        // rows and with one video for 3.
        int rows = videoUrl != null ? 1 : 0;
        waitFor(() -> list.getAdapter().getCount() == rows + 2);   // + header and footer
        return attachments;
    }

    /**
     * A single event at the view's centre, with the current uptime as both down time and event
     * time and no meta state.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    @Test
    public void recordsAVideoWhileTheButtonIsHeld() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        byte[] stream = "test stream: a 2 s clip".getBytes(StandardCharsets.UTF_8);
        CameraRecorder.setScene(stream);
        Activity attachments = openAttachments(null);
        ArrayList<View> found = new ArrayList<>();
        // The button that shows the "more" grid is found by its content description under the
        // input bar.
        attachments.findViewById(R.id.input).findViewsWithText(found, "attachments", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();   // more
        GridView more = attachments.findViewById(R.id.more);
        // The view the adapter builds for position 2 carries the same click handler as the grid's
        // cell, and the click starts the recorder for a result.
        more.getAdapter().getView(2, null, more).performClick();   // video
        // Robolectric records started activities without launching them, so the recorder is built
        // from that recorded Intent.
        Intent intent = shadowOf(attachments).getNextStartedActivityForResult().intent;
        Activity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, intent).setup().get();
        View button = recorder.findViewById(R.id.record_button);

        touch(button, MotionEvent.ACTION_DOWN);
        // Holds the button past the long-press timeout plus 2 seconds; idleFor advances the main
        // looper clock and runs the tasks that fall due meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 2000));
        touch(button, MotionEvent.ACTION_UP);
        // After release, the controls with the confirm button are shown.
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.button_container).getVisibility());
        recorder.findViewById(R.id.confirm_button).performClick();

        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        File video = new File(shadowOf(recorder).getResultIntent().getStringExtra("video_path"));
        // The recorded file must equal the scene's bytes exactly, so the recorder's stream reaches
        // the file unchanged.
        assertArrayEquals(stream, Files.readAllBytes(video.toPath()));
    }

    @Test
    public void playsAVideoAttachmentFullScreen() {
        synchronized (server.state()) {
            // The clip is put into the server's file map under the state's lock; abs builds its
            // absolute URL.
            server.state().files.put("x3-clip.mp4", "a video".getBytes(StandardCharsets.UTF_8));
        }
        String url = server.state().abs("files/x3-clip.mp4");
        Activity attachments = openAttachments(url);
        ListView list = attachments.findViewById(R.id.attachment_list);

        // Position 0 is the list's header, so position 1 is the single attachment row.
        list.getAdapter().getView(1, null, list).findViewById(R.id.image).performClick();   // the video
        Intent intent = shadowOf(attachments).getNextStartedActivity();
        Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();

        // the player's source and request headers (VideoView keeps them; the shadow records only the 1-arg setVideoURI)
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals(url, ReflectionHelpers.<Object>getField(video, "mUri").toString());
        assertEquals("media.example", ReflectionHelpers.<Map<?, ?>>getField(video, "mHeaders").get("Referer"));
        // START is the state the shadow records once playback is started.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    // The cropper's colour screen, from the Intent the cropper would send; the device has GL ES 2.0
    @Test
    public void returnsTheImageFromTheInvertColorScreen() throws Exception {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        // The version is set on the activity manager's shadow before the screen is built.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        File image = new File(app.getCacheDir(), "x7.jpg");
        Files.write(image.toPath(), jpeg(Color.rgb(20, 120, 220), 120, 80));
        Intent intent = new Intent(app, InvertColorActivity.class).putExtra("original_image_uri", Uri.fromFile(image));
        InvertColorActivity invert = Robolectric.buildActivity(InvertColorActivity.class, intent).setup().get();
        GPUImageView view = invert.findViewById(R.id.gpu_image_view);
        // The image loads asynchronously; the test waits until GPUImage's current bitmap is set,
        // read by reflection as it has no getter here.
        waitFor(() -> ReflectionHelpers.getField(view.getGPUImage(), "mCurrentBitmap") != null);

        shadowOf(invert).clickMenuItem(R.id.invert_color_menu_done);
        waitFor(invert::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(invert).getResultCode());
        Uri result = shadowOf(invert).getResultIntent().getParcelableExtra("processed_image_uri");
        // The result is read back through the content resolver; the decoded size must match the
        // 120 by 80 input.
        try (InputStream in = app.getContentResolver().openInputStream(result)) {
            Bitmap saved = BitmapFactory.decodeStream(in);
            assertEquals(120, saved.getWidth());
            assertEquals(80, saved.getHeight());
        }
    }
}

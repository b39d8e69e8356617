/*
 * Tests the photo taker flow from code entry to camera to confirmation, with Robolectric's camera2
 * shadows and Camera2Hardware's session and image shadows supplying the frames. Setup grants
 * permissions and registers back camera "0" offering one JPEG output size of 1440 by 1080;
 * teardown resets Camera2Hardware's static scene, last frame and preview flag. Each shot sets the
 * scene before the take button is pressed, so the saved file must equal that JPEG byte for byte.
 * The screens do not launch one another: each result is handed back with receiveResult, using the
 * recorded Intent and the finished screen's result code.
 */
package com.bralevex.app.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevex.app.R;
import com.bralevex.app.ServerTestBase;
import com.bralevex.phototaker.CameraActivity;
import com.bralevex.phototaker.ConfirmActivity;
import com.bralevex.phototaker.PhotoPathResolver;
import com.bralevex.phototaker.TitleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo taker: its own entry TitleActivity (nothing in the app starts it) › camera2
 * CameraActivity › ConfirmActivity. The camera is Robolectric's camera2 shadows plus Camera2Hardware.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowImageReader.class, Camera2Hardware.Session.class, Camera2Hardware.JpegImage.class})
public class PhotoTakerJobsTest extends ServerTestBase {

    @Before
    public void setUpCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The characteristics carry only a stream configuration map, and 1440 by 1080 is the only
        // output size it offers.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB: JPEG */, new Size(1440, 1080)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    @After
    public void tearDownCamera() {
        // Camera2Hardware keeps its state in static fields, so it is reset after each test.
        Camera2Hardware.reset();
    }

    /** The JPEG the camera sees for the n-th shot, one colour per shot. */
    private static byte[] shot(int n) {
        // One colour per shot: n = 1 gives rgb(50, 100, 210) and n = 5 gives rgb(250, 100, 50), so
        // every channel stays within 0 to 255 and the five JPEGs differ.
        return CameraJobsTest.jpeg(Color.rgb(50 * n, 100, 250 - 40 * n), 160, 120);
    }

    /** TitleActivity with the code typed and Next pressed. */
    private TitleActivity enterCode(String code) {
        // setup() brings the title screen up without an Intent, since it is the flow's entry
        // point.
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        ((EditText) title.findViewById(R.id.edit_text)).setText(code);
        title.findViewById(R.id.next_step).performClick();
        return title;
    }

    /** Opens the camera the title screen asked for and lets its preview surface come up, as the display does. */
    private static CameraActivity openCamera(Intent intent) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        TextureView preview = camera.findViewById(R.id.texture_view);
        // No real surface ever appears under Robolectric, so the test gives the TextureView one
        // and calls its listener itself with the camera's output size.
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1440, 1080);
        // The preview starts asynchronously after the camera opens and the session is configured;
        // Session.setRepeatingRequest sets the flag.
        waitFor(() -> Camera2Hardware.previewRunning);
        return camera;
    }

    /** Takes and saves the five photos; returns the Intent of the confirm screen it then opens. */
    private static Intent takeFivePhotos(CameraActivity camera) {
        for (int n = 1; n <= 5; n++) {
            // The scene must be set before the click, as the capture copies it into the frame the
            // image reader hands out.
            Camera2Hardware.scene = shot(n);
            camera.findViewById(R.id.take_photo_button).performClick();
            // The captured image arrives through the image reader asynchronously, so the test
            // waits until the photo is shown.
            waitFor(() -> camera.findViewById(R.id.photo_container).getVisibility() == View.VISIBLE);
            // Each save writes the shown photo; after the fifth, the camera starts the confirm
            // screen for a result.
            camera.findViewById(R.id.save_photo_button).performClick();
        }
        return shadowOf(camera).getNextStartedActivityForResult().intent;
    }

    @Test
    public void aGoodsCodeStartsASetInItsOwnFolder() throws Exception {
        TitleActivity title = enterCode("P-4");

        // Entering a code creates its folder before the camera is started.
        assertTrue(new File(PhotoPathResolver.resolve("P-4")).isDirectory());
        Intent intent = shadowOf(title).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("P-4", intent.getStringExtra("code"));

        // a code whose folder holds photos asks first; overwriting empties it and starts the camera
        new File(PhotoPathResolver.resolve("P-4"), "P-4-1.jpg").createNewFile();
        // With a photo already in the folder, Next starts nothing until the dialog is answered.
        title = enterCode("P-4");
        assertNull(shadowOf(title).getNextStartedActivityForResult());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the dialog hands the click on through the main looper
        // Overwriting leaves the folder present but empty.
        assertEquals(0, new File(PhotoPathResolver.resolve("P-4")).list().length);
        assertEquals("P-4", shadowOf(title).getNextStartedActivityForResult().intent.getStringExtra("code"));
    }

    @Test
    public void takesTheFivePhotosOfAGoods() throws Exception {
        TitleActivity title = enterCode("P-5");
        CameraActivity camera = openCamera(shadowOf(title).getNextStartedActivityForResult().intent);

        Intent confirm = takeFivePhotos(camera);

        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        for (int n = 1; n <= 5; n++) {
            // Photo n is stored as the code, a hyphen, n and .jpg; its bytes must equal shot(n),
            // so each capture is saved unchanged and in order.
            File photo = new File(PhotoPathResolver.resolve("P-5") + "P-5-" + n + ".jpg");
            assertArrayEquals(shot(n), Files.readAllBytes(photo.toPath()));
        }
    }

    @Test
    public void reviewsTheFivePhotosThenRetakesOrConfirms() {
        TitleActivity title = enterCode("P-6");
        Intent cameraIntent = shadowOf(title).getNextStartedActivityForResult().intent;
        CameraActivity camera = openCamera(cameraIntent);

        // retake: the set is deleted and the camera starts again at photo 1
        Intent confirmIntent = takeFivePhotos(camera);
        // A drawable in the fifth image view shows that all five photos were loaded.
        ConfirmActivity confirm = Robolectric.buildActivity(ConfirmActivity.class, confirmIntent).setup().get();
        assertNotNull(((ImageView) confirm.findViewById(R.id.image_view_5)).getDrawable());
        confirm.findViewById(R.id.retake_photo_button).performClick();
        // The confirm screen's result code is handed to the camera as the result of the request it
        // made, with no data Intent.
        shadowOf(camera).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), null);
        // Retaking deletes every file of the set but keeps the folder.
        assertEquals(0, new File(PhotoPathResolver.resolve("P-6")).list().length);
        // The tip is back at the text the camera shows for photo 1.
        assertEquals("1. 随意拍一张", ((TextView) camera.findViewById(R.id.tip)).getText().toString());

        // confirm: the title screen is told the set is complete and clears the code
        confirmIntent = takeFivePhotos(camera);
        confirm = Robolectric.buildActivity(ConfirmActivity.class, confirmIntent).setup().get();
        confirm.findViewById(R.id.confirm_photo_button).performClick();
        // Confirming makes the camera finish with a result for the title screen.
        shadowOf(camera).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), null);
        assertTrue(camera.isFinishing());
        // The camera's result reaches the title screen through the Intent that started the camera.
        shadowOf(title).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), null);
        assertEquals("已完成一组照片", ShadowToast.getTextOfLatestToast());
        // The code field is cleared and the title screen stays open for the next code.
        assertEquals("", ((EditText) title.findViewById(R.id.edit_text)).getText().toString());
        assertFalse(title.isFinishing());
    }
}

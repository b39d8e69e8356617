/*
 * Drives UploadGoodsPhotoActivity, built directly, through one upload. The test writes five small
 * JPEGs into the folder PhotoPathResolver gives for code UP-17, picks a language and then a
 * category from popup menus, and fills the text fields. It then confirms the upload and checks the
 * feed and the photo bytes the stub server received. Categories load after the language choice, so
 * the test waits for the loading dialog to close. The test removes the feed itself, and the base
 * class's @After deletes the photo folder.
 */
package com.bralevex.app.warehouse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bralevex.app.R;
import com.bralevex.app.widget.LoadingDialog;
import com.bralevex.phototaker.PhotoPathResolver;
import com.bralevex.server.Model.Feed;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A goods' five photos and facts uploaded (the screen is declared, nothing in the app opens it). */
public class UploadGoodsPhotoJobTest extends WarehouseTestBase {

    @Test
    public void uploadGoodsPhotos() throws Exception {
        signIn("admin@example.com");
        // The photos sit in the folder resolved for the code typed later, named code-n.jpg for n
        // from 1 to 5.
        File dir = new File(PhotoPathResolver.resolve("UP-17"));
        dir.mkdirs();
        for (int i = 1; i <= 5; i++) {
            Bitmap photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            // Each photo has a different red value, from 40 for i = 1 up to 200 for i = 5, so
            // their bytes differ and the third can be matched to file 3.
            photo.eraseColor(Color.rgb(40 * i, 90, 160));
            try (FileOutputStream out = new FileOutputStream(new File(dir, "UP-17-" + i + ".jpg"))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        UploadGoodsPhotoActivity upload = Robolectric.buildActivity(UploadGoodsPhotoActivity.class).setup().get();

        // Picking entry 1 of the language popup starts the category load.
        pickFromPopup(upload, R.id.feedLanguageContainer, 1);
        waitFor(() -> !dialog(LoadingDialog.class).isShowing());
        pickFromPopup(upload, R.id.feedCategoryContainer, 1);
        // Entry 1 of the category popup is Cotton, which the server stores as category 2 and as
        // the feed's title.
        assertEquals("Cotton", text(upload, R.id.feedCategoryText));
        ((EditText) upload.findViewById(R.id.feedCodeEdit)).setText("UP-17");
        ((EditText) upload.findViewById(R.id.feedTechniqueEdit)).setText("Twill weave");
        ((EditText) upload.findViewById(R.id.feedCompositionEdit)).setText("100% cotton");
        ((EditText) upload.findViewById(R.id.feedSizeEdit)).setText("150cm");
        // The upload item first asks for confirmation in an AppCompat dialog, whose positive
        // button starts the upload.
        shadowOf(upload).clickMenuItem(R.id.action_upload);
        dialog(android.support.v7.app.AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The outcome appears in a framework AlertDialog, which ShadowAlertDialog tracks apart
        // from the AppCompat confirmation.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Goods uploaded", shadowOf(done).getMessage().toString());

        Feed feed = warehouse(w -> server.state().feeds.values().stream()
                .filter(f -> "UP-17".equals(f.code)).findFirst().get());
        assertEquals(2, feed.categoryId);
        assertEquals("Cotton", feed.title);
        assertEquals("Twill weave", feed.technique);
        assertEquals(5, feed.picUrls.size());
        // The server keeps the received photos under the code; the entry at 3 must match file
        // UP-17-3.jpg byte for byte.
        byte[] third = warehouse(w -> w.photos.get("UP-17").get(3));
        assertArrayEquals(Files.readAllBytes(new File(dir, "UP-17-3.jpg").toPath()), third);
        // the server is shared by every area's tests: leave their feed lists as seeded
        warehouse(w -> server.state().feeds.remove(feed.fid));
    }

    /** Opens the row's popup menu and taps entry `which`. */
    private static void pickFromPopup(UploadGoodsPhotoActivity activity, int row, int which) {
        // The click opens the row's popup, and idling lets it show before it is looked up.
        activity.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is taken from the application's shadow, which records the latest popup shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        // The position is passed as both position and id.
        list.performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Robolectric tests for the photo viewer opened from a feed detail. The setup adds a feed with a
 * cover path and three photo paths, opens its detail from Home, clicks the pager page now shown
 * and launches the PhotoViewActivity that click asked for, with storage write permission granted.
 * The tests check three things: the full-screen pager and the detail pager stay on the same page
 * and indicator dot, the download menu saves the shown photo with the server's bytes, and share
 * copies the photo into the external cache before a chooser starts. Both menu actions go through
 * DownloadService, which the tests start by hand from the intent the screen queued.
 */
package com.bralevex.app.homepage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bralevex.app.R;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.utils.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A feed's photos full screen, saved to the device and shared to another app. */
public class PhotoJobsTest extends HomeTestSupport {
    /**
     * Kept for the first test, which checks that the viewer's page changes move this activity's
     * pager as well.
     */
    private FeedDetailActivity detail;
    private PhotoViewActivity photos;

    /** Main › Home › card › Feed detail › the photo shown: a feed with a cover and three photos. */
    @Before
    public void openPhotoFromDetail() {
        long fid = addFeed(1, "PH-1", 1800000000000L,
                "files/ph-0-cover.png", "files/ph-1.png", "files/ph-2.png", "files/ph-3.png");
        detail = openDetailFromHome(fid);
        ViewPager pager = detail.findViewById(R.id.view_pager);
        // The detail pager holds 9 pages for the three photos; the tests below show that page 3
        // draws ph-1.png and page 4 saves ph-2.png.
        assertEquals(9, pager.getAdapter().getCount());
        int shown = pager.getCurrentItem();
        // Each page carries its position as its tag, so the click reaches the page at the current
        // item and not a neighbouring page the pager also keeps laid out.
        find(pager, v -> Integer.valueOf(shown).equals(v.getTag())).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), intent.getComponent().getClassName());
        photos = launch(PhotoViewActivity.class, intent);
        // Granted on the application after launch, before the download and share tests write to
        // storage.
        shadowOf(photos.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photosSwipeFullScreenAndTheDetailFollows() {
        // the detail's shown page draws the feed's first photo as the server sends it (native graphics draw pictures)
        byte[] sent = server.state().files.get("ph-1.png");
        Bitmap photo = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // Only the centre pixel is compared, because the drawn page is sized by the layout and not
        // by the photo.
        int colour = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        View page = find(detail.findViewById(R.id.view_pager), v -> Integer.valueOf(3).equals(v.getTag()));
        // Laid out first because Bitmap.createBitmap below throws on a zero width or height, which
        // an unmeasured page would have.
        layout(detail);
        Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        settle(() -> {   // Fresco fades the photo in from its first draw
            page.draw(new Canvas(drawn));
            return drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2) == colour;
        });

        ViewPager pager = photos.findViewById(R.id.view_pager);
        assertEquals(9, pager.getAdapter().getCount());
        // The viewer opens at the detail's page 3, the first photo.
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(4);
        // The detail pager follows at once, checked straight after setCurrentItem with no looper
        // run in between.
        assertEquals(4, ((ViewPager) detail.findViewById(R.id.view_pager)).getCurrentItem());
        // both pagers show one dot for each of the three photos, the second photo's opaque
        for (Activity screen : new Activity[] {photos, detail}) {
            ViewGroup dots = screen.findViewById(R.id.indicator);
            assertEquals(3, dots.getChildCount());
            // On page 4, dot 1 has full alpha and dot 0 half; the zero delta makes both compares
            // exact.
            assertEquals(1f, dots.getChildAt(1).getAlpha(), 0f);
            assertEquals(0.5f, dots.getChildAt(0).getAlpha(), 0f);
        }
    }

    @Test
    public void downloadSavesTheShownPhoto() throws Exception {
        ((ViewPager) photos.findViewById(R.id.view_pager)).setCurrentItem(4);   // photo 1 of 0..2
        shadowOf(photos).clickMenuItem(R.id.action_download);
        runDownloadService();
        // Page 4 is the second photo, so the saved file must be ph-2.png under
        // AppDirectories.rootDir, byte for byte as the server holds it.
        File saved = new File(AppDirectories.rootDir, "ph-2.png");
        // The file's existence is the condition given to settle, checked before its bytes are
        // read.
        settle(saved::exists);
        assertArrayEquals(server.state().files.get("ph-2.png"), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void shareDownloadsThePhotoThenOffersItToOtherApps() {
        // No page change here, so the viewer still shows page 3 and the shared file is ph-1.png.
        shadowOf(photos).clickMenuItem(R.id.action_share);
        runDownloadService();
        // Peek leaves the chooser intent queued for getNextStartedActivity on the next line; the
        // chooser only comes after the download.
        settle(() -> shadowOf(photos).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(photos).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString(), stream.getLastPathSegment().equals("ph-1.png"));
        // The photo is copied into a share folder under the external cache, and the stream Uri
        // ends with that file's name.
        assertTrue(new File(new File(photos.getExternalCacheDir(), "share"), "ph-1.png").exists());
    }

    /** The service the screen started, run as the system would. */
    private void runDownloadService() {
        Intent service;
        do {   // the start also started the update check
            service = shadowOf(photos).getNextStartedService();
        } while (!DownloadService.class.getName().equals(service.getComponent().getClassName()));
        // create then startCommand with flags 0 and start id 1 runs onCreate and onStartCommand as
        // the system would, so the download happens inside the test.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
    }
}

package com.bralevex.app.homepage;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.bralevex.app.R;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.utils.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H5–H7: a feed's photos full screen, saved to the device and shared to another app. */
public class PhotoJobsTest extends HomeTestSupport {
    private FeedDetailActivity detail;
    private PhotoViewActivity photos;

    /** Main › Home › card › Feed detail › the photo shown: a feed with a cover and three photos. */
    @Before
    public void openPhotoFromDetail() {
        long fid = addFeed(1, "PH-1", 1800000000000L,
                "files/ph-0-cover.png", "files/ph-1.png", "files/ph-2.png", "files/ph-3.png");
        detail = openDetailFromHome(fid);
        ViewPager pager = detail.findViewById(R.id.view_pager);
        assertEquals(9, pager.getAdapter().getCount());
        int shown = pager.getCurrentItem();
        find(pager, v -> Integer.valueOf(shown).equals(v.getTag())).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), intent.getComponent().getClassName());
        photos = launch(PhotoViewActivity.class, intent);
        shadowOf(photos.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void photosSwipeFullScreenAndTheDetailFollows() {
        ViewPager pager = photos.findViewById(R.id.view_pager);
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(4);
        assertEquals(4, ((ViewPager) detail.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void downloadSavesTheShownPhoto() throws Exception {
        ((ViewPager) photos.findViewById(R.id.view_pager)).setCurrentItem(4);   // photo 1 of 0..2
        shadowOf(photos).clickMenuItem(R.id.action_download);
        runDownloadService();
        File saved = new File(AppDirectories.rootDir, "ph-2.png");
        settle(saved::exists);
        assertArrayEquals(server.state().files.get("ph-2.png"), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void shareDownloadsThePhotoThenOffersItToOtherApps() {
        shadowOf(photos).clickMenuItem(R.id.action_share);
        runDownloadService();
        settle(() -> shadowOf(photos).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(photos).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString(), stream.getLastPathSegment().equals("ph-1.png"));
        assertTrue(new File(new File(photos.getExternalCacheDir(), "share"), "ph-1.png").exists());
    }

    /** The service the screen started, run as the system would. */
    private void runDownloadService() {
        Intent service;
        do {   // the start also started the update check
            service = shadowOf(photos).getNextStartedService();
        } while (!DownloadService.class.getName().equals(service.getComponent().getClassName()));
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
    }
}

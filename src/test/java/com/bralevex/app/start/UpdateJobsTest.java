/*
 * Drives the app's update flow against the stub server. The @Before replaces the server's
 * published version with code 2 and registers its file, and the @After puts the seeded version
 * back so later tests see the server as it was. Each test starts the app and then runs, by hand,
 * the UpdateService command the app queued, since Robolectric only records started services. The
 * check ends in a dialog whose message is the new version's description. One test declines that
 * offer and repeats the check from About. The other accepts it and plays the download manager and
 * package parser, so the install Intent can be checked.
 */
package com.bralevex.app.start;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.profile.AboutActivity;
import com.bralevex.app.profile.SettingsActivity;
import com.bralevex.app.profile.UpdateService;
import com.bralevex.server.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The version check (on start and from About) and the update download. */
public class UpdateJobsTest extends StartTestBase {
    /**
     * The version the server held before publishNewVersion replaced it; restoreVersion writes it
     * back.
     */
    private Model.Version seeded;

    /** The server publishes version 2.0 (code 2) of the app; the installed one is 1. */
    @Before
    public void publishNewVersion() {
        // Takes the state's monitor, as restoreVersion does, so the version and its file change
        // together for any code reading under the same lock.
        synchronized (server.state()) {
            seeded = server.state().version;
            Model.Version next = new Model.Version();
            // Code 2 is above the installed code 1, so the check finds an update.
            next.versionCode = 2;
            next.versionName = "2.0";
            next.description = "Faster search";
            // abs turns the relative path into a server URL. The same name keyed into files serves
            // the bytes "APK 2.0", which the last test reads back through the installer's Uri.
            next.url = server.state().abs("files/storeapp-v2.0-2.apk");
            server.state().files.put("storeapp-v2.0-2.apk", "APK 2.0".getBytes());
            server.state().version = next;
        }
    }

    @After
    public void restoreVersion() {
        synchronized (server.state()) {
            // Only the version is restored; the added file stays in files.
            server.state().version = seeded;
        }
    }

    /** Runs the UpdateService command the app sent last. */
    private static void runUpdateService(String action) {
        // The action check confirms the app queued the expected command. The service is then built
        // with that Intent and given one start, with flags 0 and startId 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(action, intent.getAction());
        Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
    }

    private static Dialog waitForNewVersionDialog() {
        // Polls until the latest dialog is showing, has a standard message view and carries the
        // description. The message-view test keeps dialogMessage from being called on a dialog
        // that has no such view.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(android.R.id.message) != null
                    && "Faster search".equals(dialogMessage(d));
        });
        return dialog();
    }

    @Test
    public void newVersionIsOfferedOnStartAndFromAboutCheckUpdate() {
        MainActivity main = startApp();
        runUpdateService("check_new_version");
        // Advances the main looper two seconds, so delayed work queued on the start path runs
        // before the dialog is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Declining closes this offer, so the check from About must raise a fresh dialog.
        tap(waitForNewVersionDialog(), DialogInterface.BUTTON_NEGATIVE);

        click(main, R.id.tab_bar_profile);
        click(main, R.id.settings);
        SettingsActivity settings = next(SettingsActivity.class);
        clickText(settings, R.string.profile_about);
        AboutActivity about = next(AboutActivity.class);
        clickText(about, R.string.profile_check_update);
        // Check update shows this dialog before the service has run. It is kept so the test can
        // see it closed once the result arrives.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        runUpdateService("check_new_version");
        waitForNewVersionDialog();
        assertFalse(loading.isShowing());
    }

    @Test
    public void acceptedUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        startApp();
        runUpdateService("check_new_version");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Accepting queues the download_apk command, which is checked next.
        tap(waitForNewVersionDialog(), DialogInterface.BUTTON_POSITIVE);
        runUpdateService("download_apk");

        // the device's download manager fetches the file into the destination the service chose
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id;
        File apk;
        // Robolectric's download manager records the enqueued request but fetches nothing. The
        // test therefore reads the first row's id, destination and source URL, and copies the
        // server file to that destination itself.
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            apk = new File(Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
            try (InputStream in = new URL(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))).openStream()) {
                // The destination folder may not exist yet on the test file system.
                apk.getParentFile().mkdirs();
                Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        assertEquals("storeapp-v2.0-2.apk", apk.getName());
        // Marks the request finished, so the app sees success when it looks the id up after the
        // broadcast.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // ...and its package parser reads it as this app, signed with the installed app's key
        Signature key = new Signature("0a0b0c");
        // Gives the installed package the same signature as the archive, so a comparison between
        // the two matches.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{key};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = 2;
        archive.signatures = new Signature[]{key};
        // getPackageArchiveInfo for that path now returns this PackageInfo with code 2, instead of
        // parsing the copied bytes.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        // The installer Intent is read from the application's shadow, where activities started
        // outside the test's activities are recorded.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Reading through the content resolver proves that the Uri handed to the installer
        // resolves to the downloaded bytes.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertEquals("APK 2.0", new String(in.readAllBytes()));
        }
    }
}

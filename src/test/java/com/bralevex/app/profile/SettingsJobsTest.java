/*
 * Tests the Settings screen and the screens it opens. Each test starts with profileTab, which
 * signs in and opens the Profile tab, then follows started Intents with next. Account changes are
 * checked against the server's state (passwords, salesman ids); device changes are checked against
 * files, preferences and the locale. The language test changes process-wide state (the default
 * Locale and the killed-process record) and restores it in finally, and the base class removes the
 * users a test added once it ends.
 */
package com.bralevex.app.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.development.DevOptionsActivity;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.SettingsUtils;
import com.bralevex.server.Model;
import com.bralevex.server.ProfileEndpoints;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main › Profile tab › Settings and the screens it opens. */
public class SettingsJobsTest extends ProfileTestBase {

    private SettingsActivity settings(String account) {
        MainActivity main = profileTab(account);
        click(main, R.id.settings);
        return next(main);
    }

    /** Settings as the seeded order admin (its rows show once the admin flag has arrived). */
    private SettingsActivity adminSettings() {
        // The admin rows are not shown until the admin flag has arrived, so the test waits for
        // isOrderAdmin before it clicks one.
        MainActivity main = profileTab("admin@example.com");
        waitFor(AccountSession.INSTANCE::isOrderAdmin);
        click(main, R.id.settings);
        return next(main);
    }

    @Test
    public void changeMyPassword() {
        // A user created for this test, so changing the password leaves the seeded accounts as
        // they are.
        server.addUser("cpwd@example.com", "old-pass", 0);
        SettingsActivity settings = settings("cpwd@example.com");
        clickText(settings, app.getString(R.string.profile_change_password));
        ChangePasswordActivity change = next(settings);
        // A wrong old password comes first: the failure toast must appear and the screen must stay
        // open.
        type(change, R.id.old_password, "wrong-pass");
        type(change, R.id.new_password, "new-pass");
        type(change, R.id.confirm_password, "new-pass");
        shadowOf(change).clickMenuItem(R.id.action_complete);
        waitFor(() -> app.getString(R.string.modify_password_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());

        // Only the old password is typed again; the new and confirm fields still hold "new-pass"
        // from the first attempt.
        type(change, R.id.old_password, "old-pass");
        shadowOf(change).clickMenuItem(R.id.action_complete);
        waitFor(change::isFinishing);
        assertEquals(app.getString(R.string.modify_password_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals("new-pass", server.user("cpwd@example.com").password);
    }

    @Test
    public void changeTheAppLanguageRestartsTheApp() {
        SettingsActivity settings = settings("customer@example.com");
        // The default Locale is saved here because switching the language changes it for the whole
        // JVM, and finally puts it back.
        Locale before = Locale.getDefault();
        try {
            clickText(settings, app.getString(R.string.language));
            choose(dialog(), 1);
            // Choosing entry 1 stores the index 1 under "language" in the app's settings, and the
            // row then shows that language's name.
            assertEquals(1, SettingsUtils.getSettings(app).getInt("language", 0));
            assertEquals("简体中文", text(settings, R.id.language));
            // The app restarts by killing its own process; ShadowProcess only records the kill, so
            // the test can continue.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));

            // Building MainActivity from the restart Intent shows whether the stored language is
            // applied to its resources.
            Intent restart = shadowOf(settings).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            assertEquals(Locale.SIMPLIFIED_CHINESE, main.getResources().getConfiguration().getLocales().get(0));
            String me = main.getString(R.string.label_profile);
            // The tab label must differ from the app's default-language string, which shows the
            // resources were really reloaded.
            assertNotEquals(app.getString(R.string.label_profile), me);
            assertNotNull(withText(main.findViewById(R.id.tab_bar), me));

            click(main, R.id.tab_bar_profile);
            click(main, R.id.settings);
            SettingsActivity again = next(main);
            clickText(again, again.getString(R.string.language));
            // English is looked up in SettingsUtils.languages, so a change to the list's order
            // does not break this step.
            choose(dialog(), SettingsUtils.languages.indexOf(Locale.ENGLISH));
            main = Robolectric.buildActivity(MainActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
            assertEquals(Locale.ENGLISH, main.getResources().getConfiguration().getLocales().get(0));
            assertNotNull(withText(main.findViewById(R.id.tab_bar), app.getString(R.string.label_profile)));
        } finally {
            Locale.setDefault(before);
            ShadowProcess.clearKilledProcesses();
        }
    }

    @Test
    public void seeAndClearTheCache() throws Exception {
        // 3 × 1024 × 1024 = 3,145,728 bytes of zeros, enough for the cache size to be shown in MB.
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "big.bin"))) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        SettingsActivity settings = settings("customer@example.com");
        waitFor(() -> text(settings, R.id.cache_size_text).endsWith("MB"));

        clickText(settings, app.getString(R.string.clean_cache));
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        // After the cache is cleared the size text reads "0.0KB" and the cache directory has no
        // entries.
        waitFor(() -> "0.0KB".equals(text(settings, R.id.cache_size_text)));
        assertEquals(app.getString(R.string.clear_cache_finished), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.getCacheDir().list().length);
    }

    @Test
    public void sendFeedbackMailToMySalesman() {
        SettingsActivity settings = settings("customer@example.com");
        clickText(settings, app.getString(R.string.feedback));
        // Feedback starts a chooser around a SEND Intent; the first recipient must be the
        // customer's salesman.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("sales@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    // The placeholder QR code's pixels: native graphics
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void seeAppInfo() {
        SettingsActivity settings = settings("customer@example.com");
        clickText(settings, app.getString(R.string.profile_about));
        AboutActivity about = next(settings);
        assertEquals(app.getString(R.string.app_name) + " v1.0 (1)", text(about, R.id.version_text));
        assertEquals(app.getString(R.string.copyright), text(about, R.id.copyright_text));

        clickText(about, app.getString(R.string.profile_introduce_features));
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://app.example/html/download.html", page.getDataString());

        clickText(about, app.getString(R.string.profile_show_app_qrcode));
        View overlay = about.findViewById(R.id.qrcode_container);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The centre pixel is read under native graphics; a colour other than white means a code
        // was drawn.
        Bitmap shown = ((BitmapDrawable) ((ImageView) about.findViewById(R.id.qrcode_view)).getDrawable()).getBitmap();
        assertNotEquals(Color.WHITE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        // Back hides the QR overlay rather than finishing the About screen.
        about.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(about.isFinishing());
    }

    @Test
    public void sevenTapsOpenDeveloperOptions() {
        SettingsActivity settings = settings("customer@example.com");
        clickText(settings, app.getString(R.string.profile_about));
        AboutActivity about = next(settings);
        // Six taps must not start anything; peekNextStartedActivity leaves the queue as it is, so
        // the seventh tap's screen is still there for next.
        for (int i = 0; i < 6; i++) {
            click(about, R.id.version_text);
        }
        assertNull(shadowOf(about).peekNextStartedActivity());
        click(about, R.id.version_text);
        DevOptionsActivity dev = next(about);
        assertNotNull(((PreferenceActivity) dev).findPreference("pref_image_search_server"));
    }

    @Test
    public void adminResetsAUsersPasswordToTheDefault() {
        server.addUser("forgot@example.com", "lost-pass", 0);
        SettingsActivity settings = adminSettings();
        click(settings, R.id.reset_user_password);
        AdminResetPasswordActivity reset = next(settings);
        type(reset, R.id.account, "forgot@example.com");
        shadowOf(reset).clickMenuItem(R.id.action_complete);
        waitFor(() -> app.getString(R.string.reset_password_succeeded).equals(ShadowToast.getTextOfLatestToast()));
        // The account field is emptied after a successful reset.
        assertEquals(ProfileEndpoints.DEFAULT_PASSWORD, server.user("forgot@example.com").password);
        assertEquals("", text(reset, R.id.account));
    }

    @Test
    public void adminMovesACustomerToAnotherSalesman() {
        // addUser returns the new uid, which is kept for the server-side checks below.
        long sales2 = server.addUser("sales2@example.com", "sales2pw", 1);
        long customer = server.addUser("moving@example.com", "moving1", 0);
        // The server's state is changed only under its lock, the same lock the server's handlers
        // and the base class use.
        synchronized (server.state()) {
            server.user(sales2).info.name = "Sue Second";
            Model.Info info = server.user(customer).info;
            info.name = "Mo Mover";
            // The customer starts under the seeded salesman, so "Sam Salesman" is the row to pick
            // first.
            info.salesmanId = server.user("sales@example.com").uid();
            info.salesmanMail = "sales@example.com";
        }
        SettingsActivity settings = adminSettings();
        click(settings, R.id.change_salesman);
        ChangeSalesmanActivity change = next(settings);

        // Three steps: pick the current salesman, then one of their customers, then the new
        // salesman. Each step shows its list in a fragment put on top of the last one; tapRow
        // returns false until rows arrive, so waitFor polls it.
        ListView salesmen = change.findViewById(R.id.list_view);
        waitFor(() -> tapRow(salesmen, "Sam Salesman"));
        ListView customers = shownList(change);
        waitFor(() -> tapRow(customers, "Mo Mover"));
        ListView newSalesman = shownList(change);
        waitFor(() -> tapRow(newSalesman, "Sue Second"));
        shadowOf(change).clickMenuItem(R.id.action_complete);

        waitFor(() -> app.getString(R.string.change_salesman_succeeded).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sales2, server.user(customer).info.salesmanId);
    }

    /** The list of the fragment on top (the fragments under it are hidden). */
    private static ListView shownList(ChangeSalesmanActivity activity) {
        // Idles the main looper first so pending fragment transactions are applied before the
        // fragments are checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Returns the list of the first fragment in the manager's order that is not hidden and
            // has a view.
            if (!f.isHidden() && f.getView() != null) {
                return firstList(f.getView());
            }
        }
        throw new AssertionError("no fragment shown");
    }
}

/*
 * Drives the admin editing screens under Robolectric: a feed's catalogue data is edited and saved
 * to the in-process test server, and a user's personal data and role are edited and handed back in
 * the screen's result Intent. The helpers act as a user would: a click opens a dialog or popup,
 * the main looper is idled so the posted work runs, and then the dialog or popup entry is found
 * and tapped. The feed test seeds the server's shared state under that state's lock and removes
 * the feed in a finally block. The user tests check only the returned AccountInfo and the screen's
 * text, not server state.
 */
package com.bralevex.app.admin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.R;
import com.bralevex.app.ViewIds;
import com.bralevex.app.profile.ProfileTestBase;
import com.bralevex.app.webservice.user.AccountInfo;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.server.Model;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The admin screens of another version. Nothing in the app starts them: each test sends the
 * Intent the host would send to the screen declared in the manifest (extras "feed" / "account_info").
 */
public class AdminEditJobsTest extends ProfileTestBase {

    /** Taps the entry of the popup menu (a window of its own) that shows the text. */
    private static void tapPopupItem(Activity activity, String text) {
        // Idle first so the popup opened by the caller's preceding click is attached as a window
        // before the window list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is not part of the activity's view tree, so the search walks the root view of
        // every attached window the window manager's shadow knows.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            // withText comes from the test base; a null here means this window does not show the
            // text, and the next window is tried.
            View item = withText(window, text);
            if (item != null) {
                // The match may be a text view nested inside a row's layout, so climb until the
                // parent is the ListView and click the row itself; the entry must sit inside a
                // ListView.
                while (!(item.getParent() instanceof ListView)) {
                    item = (View) item.getParent();
                }
                ListView list = (ListView) item.getParent();
                // performItemClick takes the row's adapter position and id, the same values a real
                // tap on that row would give the item listener.
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                // Idle again so work the item listener posts, such as dismissing the popup and
                // updating the row's text, runs before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no window shows the text, for instance when the popup never opened or its
        // entries had not loaded yet.
        throw new AssertionError("no popup entry " + text);
    }

    /** Types into the field of the dialog the row opened and confirms it. */
    private static void enter(Activity activity, int row, String value) {
        // The click opens the row's edit dialog; idling lets it show so dialog() can return it.
        activity.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first EditText of the dialog, in depth-first order, receives the value, and tap
        // presses the positive button to confirm it.
        android.app.Dialog dialog = dialog();
        ((EditText) firstOf(dialog.getWindow().getDecorView(), EditText.class)).setText(value);
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first pre-order search: the root is tested first, then each child's subtree in index
     * order. The first instance of type wins, and null means none. Example: a decor view holding a
     * layout with a TextView and then an EditText yields the EditText.
     */
    private static View firstOf(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = firstOf(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void editAndSaveAFeedsCatalogueData() {
        signIn("admin@example.com");
        Feed feed = new Feed();
        // The feed is added and copied under the lock of the server's state object, the same lock
        // the assertions and the cleanup below take.
        synchronized (server.state()) {
            Model.Feed f = new Model.Feed();
            f.code = "ED-900";
            f.title = "Draft lace";
            f.categoryId = 1;
            f.technique = "Chemical";
            f.composition = "100% silk";
            f.size = "120cm";
            // f is replaced by the object addFeed returns, so the fid and category copied into the
            // extra are the server's, and the save later updates that same entry.
            f = server.state().addFeed(f);   // no goods photos uploaded: only a new feed needs them
            feed.fid = f.fid;
            feed.code = f.code;
            feed.title = f.title;
            feed.category = f.category;
            feed.technique = f.technique;
            feed.composition = f.composition;
            feed.size = f.size;
        }
        // The finally block removes the seeded feed even when an assertion fails.
        try {
            EditFeedInfoActivity edit = Robolectric.buildActivity(EditFeedInfoActivity.class,
                    new Intent(app, EditFeedInfoActivity.class).putExtra("feed", feed)).setup().get();
            assertEquals("Draft lace", text(edit, ViewIds.feedTitleEdit));
            // Choosing a category before the load completes would find no "Cotton" entry, and
            // tapPopupItem would throw.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());   // the categories have arrived

            ((TextView) edit.findViewById(ViewIds.feedTitleEdit)).setText("Cotton lace");
            edit.findViewById(ViewIds.feedCategoryContainer).performClick();
            tapPopupItem(edit, "Cotton");
            assertEquals("Cotton", text(edit, ViewIds.feedCategoryText));
            edit.findViewById(ViewIds.feedTechniqueContainer).performClick();
            tapPopupItem(edit, "Jacquard");
            assertEquals("Jacquard", text(edit, ViewIds.feedTechniqueText));
            // Completing asks for confirmation; only its positive button sends the update.
            shadowOf(edit).clickMenuItem(R.id.action_complete);
            tap(dialog(), DialogInterface.BUTTON_POSITIVE);

            // The save completes asynchronously, so the test waits for the finish instead of
            // asserting at once.
            waitFor(edit::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
            synchronized (server.state()) {
                Model.Feed saved = server.state().feeds.get(feed.fid);
                assertEquals("Cotton lace", saved.title);
                // Choosing "Cotton" moves the id from the seeded 1 to 2 and updates the stored
                // name as well.
                assertEquals(2, saved.categoryId);
                assertEquals("Cotton", saved.category);
                assertEquals("Jacquard", saved.technique);
            }
        } finally {
            synchronized (server.state()) {
                server.state().feeds.remove(feed.fid);
            }
        }
    }

    /**
     * gender 0 and role 0, which the screen shows as "Male" and the buyer role, as the tests
     * assert.
     */
    private static AccountInfo customerInfo() {
        AccountInfo info = new AccountInfo();   // as the server sends it (Gson)
        info.uid = 20001;
        info.account = "edited@example.com";
        info.name = "Eda Edited";
        info.company = "Eda Lace";
        info.phone = "5550555";
        info.gender = 0;
        info.role = 0;
        return info;
    }

    /**
     * setup() runs the activity through create, start and resume, so its views are filled from the
     * extra before the test reads them.
     */
    private EditUserInfoActivity editUser(AccountInfo info) {
        return Robolectric.buildActivity(EditUserInfoActivity.class,
                new Intent(app, EditUserInfoActivity.class).putExtra("account_info", info)).setup().get();
    }

    @Test
    public void editAUsersPersonalData() {
        EditUserInfoActivity edit = editUser(customerInfo());
        assertEquals("edited@example.com", text(edit, ViewIds.accountText));
        assertEquals("Male", text(edit, ViewIds.genderText));

        enter(edit, ViewIds.nameContainer, "Eda Renamed");
        enter(edit, ViewIds.phoneNumberContainer, "5550666");
        edit.findViewById(ViewIds.genderContainer).performClick();
        // choose picks item index 1 of the dialog's list, which the screen maps to "Female" and
        // gender 1.
        choose(dialog(), 1);
        edit.findViewById(ViewIds.birthdayContainer).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Calendar months are zero-based, so 5 is June: the birthday becomes 1 June 1990.
        picker.updateDate(1990, 5, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Female", text(edit, ViewIds.genderText));

        shadowOf(edit).clickMenuItem(R.id.action_complete);
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Unlike the feed save, this screen finishes at once on confirmation, so no wait is
        // needed.
        assertTrue(edit.isFinishing());
        AccountInfo saved = shadowOf(edit).getResultIntent().getParcelableExtra("account_info");
        assertEquals("Eda Renamed", saved.name);
        assertEquals("5550666", saved.phone);
        assertEquals(1, saved.gender);
        // clear() zeroes every field, so the expected value is local midnight of 1 June 1990 in
        // the default time zone, the value the picker's date is stored as.
        Calendar june1 = Calendar.getInstance();
        june1.clear();
        june1.set(1990, 5, 1);
        assertEquals(june1.getTimeInMillis(), saved.birthday);
        // The displayed birthday uses the default locale's date format, built here the same way.
        assertEquals(SimpleDateFormat.getDateInstance().format(june1.getTime()), text(edit, ViewIds.birthdayText));
    }

    @Test
    public void setAUsersRole() {
        EditUserInfoActivity edit = editUser(customerInfo());
        assertEquals(app.getString(R.string.role_buyer), text(edit, ViewIds.roleText));
        edit.findViewById(ViewIds.roleContainer).performClick();
        // Index 1 of the role list is the seller role, returned as role 1.
        choose(dialog(), 1);
        assertEquals(app.getString(R.string.role_seller), text(edit, ViewIds.roleText));

        shadowOf(edit).clickMenuItem(R.id.action_complete);
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        AccountInfo saved = shadowOf(edit).getResultIntent().getParcelableExtra("account_info");
        assertNotNull(saved);
        assertEquals(1, saved.role);
    }
}

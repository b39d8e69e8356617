/*
 * Robolectric tests of what MainActivity does on its own at start and through its tab bar and
 * search bar, for guests and signed-in users. A tab counts as shown only when its tagged fragment
 * exists and is visible. Screens started for a result run for real through answer: it builds the
 * requested activity from the captured intent, lets a callback act on it, and feeds its result
 * code and intent back to the caller. The photo search chains two such screens, the image picker
 * and the cropper, before ImageSearchActivity is started.
 */
package com.bralevex.app.start;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.profile.PersonalInfoActivity;
import com.bralevex.app.search.ImageSearchActivity;
import com.bralevex.app.search.ImageSearchHistoryActivity;
import com.bralevex.app.search.TextSearchActivity;
import com.bralevex.app.session.AccountSession;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs that run by themselves when the app starts, and the main screen's tab bar and search bar. */
public class StartJobsTest extends StartTestBase {

    private static boolean tabShown(MainActivity main, String tag) {
        // The tag gives null for a tab that was never opened, which counts as not shown.
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    @Test
    public void guestOpensTheAppOnTheHomeTab() {
        MainActivity main = startApp();
        assertFalse(AccountSession.INSTANCE.hasAccount());
        // A fresh start must have stored pref_image_search_auto as the image-search server
        // preference.
        assertEquals(app.getString(R.string.pref_image_search_auto),
                PreferenceManager.getDefaultSharedPreferences(app).getString("pref_image_search_server", null));
        assertTrue(tabShown(main, "home_page"));
    }

    @Test
    public void tabsSwitchAndGuestsAreAskedToLogInOnMessageAndOrder() {
        MainActivity main = startApp();
        BottomNavigationView tabBar = main.findViewById(R.id.tab_bar);
        // Every menu item's title must show in a visible TextView in the bar; the title is the
        // assertion message, so a failure names the missing tab.
        for (int i = 0; i < tabBar.getMenu().size(); i++) {
            String title = tabBar.getMenu().getItem(i).getTitle().toString();
            assertNotNull(title, find(tabBar, v -> v.isShown() && v instanceof TextView && title.contentEquals(((TextView) v).getText())));
        }
        click(main, R.id.tab_bar_discover);
        assertTrue(tabShown(main, "discover"));
        assertFalse(tabShown(main, "home_page"));

        // Message and Order still switch for a guest, but also ask for login; the negative button
        // dismisses and stays on the tab.
        click(main, R.id.tab_bar_message);
        assertTrue(tabShown(main, "message"));
        assertEquals(app.getString(R.string.need_login), dialogMessage(dialog()));
        tap(dialog(), DialogInterface.BUTTON_NEGATIVE);

        click(main, R.id.tab_bar_order);
        assertTrue(tabShown(main, "order"));
        assertEquals(app.getString(R.string.need_login), dialogMessage(dialog()));
        tap(dialog(), DialogInterface.BUTTON_NEGATIVE);

        click(main, R.id.tab_bar_profile);
        assertTrue(tabShown(main, "profile"));
    }

    @Test
    public void signedInStartLoadsAccountInfoRoleAndAdminFlags() {
        signIn("admin@example.com");
        startApp();
        // The admin flags arrive after start-up requests, so all three are awaited together.
        waitFor(() -> AccountSession.INSTANCE.isOrderAdmin() && AccountSession.INSTANCE.isWarehouseAdmin()
                && AccountSession.INSTANCE.hasFirstTwoStepsPermission());
        assertEquals("Alex Admin", AccountSession.INSTANCE.getName());
        assertEquals(1, AccountSession.INSTANCE.getRole());
    }

    @Test
    public void incompleteProfileIsPromptedAndOpensPersonalInfoWithTheSalesmanRow() {
        server.addUser("newcomer@example.com", "newcomer1", 0);
        signIn("newcomer@example.com");
        MainActivity main = startApp();
        // The prompt appears only after the profile is loaded, so the test waits for a showing
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.complete_user_info_tip), dialogMessage(dialog()));
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);

        // The positive button starts PersonalInfo for a result with show_salesman_setting set to
        // true.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(intent.getBooleanExtra("show_salesman_setting", false));
        // PersonalInfo is built from that very intent to confirm the extra makes the salesman row
        // visible.
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, info.findViewById(R.id.salesman_container).getVisibility());

        // back without completing it: asked again
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.complete_user_info_tip), dialogMessage(dialog()));
    }

    @Test
    public void searchBarStartsTextPhotoAndHistorySearches() throws Exception {
        signIn("customer@example.com");
        MainActivity main = startApp();
        // The search bar is the action bar's custom view; child 0 opens text search and child 1
        // the photo search menu.
        ViewGroup searchBar = (ViewGroup) main.getSupportActionBar().getCustomView();
        searchBar.getChildAt(0).performClick();
        assertEquals(TextSearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/silk.png");   // in the gallery
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 PNG is enough for the picker to list it; the quality of 100 has no effect
            // on PNG.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        searchBar.getChildAt(1).performClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);   // album
        // The picker must use request code 100; clicking the first item of its first ListView
        // picks the photo.
        answer(main, ImagePickerActivity.class, 100,
                picker -> firstOf(ListView.class, picker.getWindow().getDecorView()).performItemClick(null, 0, 0));
        Uri[] cropped = new Uri[1];
        // The cropper must use request code 203; pressing OK finishes it, and the cropped URI it
        // returns is kept to compare with the search intent.
        answer(main, CropImageActivity.class, 203, cropper -> {
            clickText(cropper, android.R.string.ok);
            cropped[0] = CropImage.getActivityResult(shadowOf(cropper).getResultIntent()).getUri();
        });
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageSearchActivity.class.getName(), search.getComponent().getClassName());
        // The search carries the cropped image's URI and, separately, the path of the photo picked
        // from the gallery.
        assertEquals(cropped[0], search.getParcelableExtra("search_image_uri"));
        assertEquals(photo.getAbsolutePath(), search.getStringExtra("original_image_path"));

        searchBar.getChildAt(1).performClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, 2, 2);   // image-search history
        assertEquals(ImageSearchHistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void crashIsRecordedAndItsLogSentOnTheNextStart() throws Exception {
        signIn("customer@example.com");
        // An uncaught exception on its own thread goes to the default uncaught-exception handler;
        // join makes sure that has run before the next start.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash on purpose");
        });
        crashing.start();
        crashing.join();

        startApp();
        waitFor(() -> {
            // The report of the last crash is expected as an ERROR entry under tag "venus" that
            // contains the exception's message.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("venus")) {
                if (item.type == Log.ERROR && item.msg.contains("crash on purpose")) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Builds the screen the caller started for a result, lets the user act on it, and hands its result back. */
    private static <T extends Activity> void answer(Activity caller, Class<T> type, int requestCode, Consumer<T> user) {
        // The caller must have started exactly this screen with this request code, or the test
        // fails before anything is built.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        assertEquals(requestCode, request.requestCode);
        T screen = Robolectric.buildActivity(type, request.intent).setup().get();
        user.accept(screen);
        // The callback must finish the screen, since only then is its result code and intent set.
        assertTrue(screen.isFinishing());
        // Delivering the screen's result back triggers the caller's onActivityResult, which may
        // start the next screen.
        shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * A depth-first search returning the view itself when it matches, otherwise the first match
     * among its descendants in child order, or null.
     */
    private static <V extends View> V firstOf(Class<V> type, View view) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = firstOf(type, ((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

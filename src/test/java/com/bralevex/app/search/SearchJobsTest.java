/*
 * Runs search jobs starting from MainActivity: text and advanced text search, photo search by
 * camera, album picker or history, then crop, image search and the result grid. Screens are
 * followed through the application's queue of started activities, where started discards entries
 * that do not match, then built with build; results are read back as the row titles the grid
 * shows. Photos are 64×64 JPEGs in two colours taken from seeded feed pictures by colourOf, so the
 * server's comparison finds those feeds. Server state is read and changed only under its lock, and
 * tests that change account data sign in a fresh customer.
 */
package com.bralevex.app.search;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.ServerTestBase;
import com.bralevex.app.database.SearchHistoryTable;
import com.bralevex.app.homepage.FeedDetailActivity;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.widget.PopupSelectionView;
import com.bralevex.server.Model.Info;
import com.bralevex.server.SearchEndpoints;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search jobs from the app's start (MainActivity's search bar) against stubs/server. Photos
 * are plain pictures in the colours of the seeded feed pictures, which the server compares.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchJobsTest extends ServerTestBase {
    /**
     * Static because JUnit makes a new instance for every test; an instance field would start
     * again at zero and repeat account names.
     */
    private static int customers;

    // ---- text search ----

    @Test
    public void searchByText() {
        SearchResultActivity results = textResults("cotton");
        // The text search returns both cotton feeds in this order.
        assertEquals(Arrays.asList("Cotton poplin", "Cotton twill"), rows(results));
    }

    @Test
    public void rerunAndClearPastTextSearches() {
        // Rows of type 0 are the text history this screen lists; type 1 rows, used by the photo
        // tests, are the image history.
        addHistory("twill", 0);
        TextSearchActivity textSearch = openTextSearch(startMain());
        ListView list = textSearch.findViewById(R.id.list_view);
        // Two rows: the one history entry and the footer that clears the history.
        waitFor(() -> list.getCount() == 2);        // the row and the "clear history" footer
        // Row 0 runs "twill" again, which gives Wool flannel before Cotton twill.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Arrays.asList("Wool flannel", "Cotton twill"), rows(open(SearchResultActivity.class)));

        TextSearchActivity again = openTextSearch(startMain());
        ListView list2 = again.findViewById(R.id.list_view);
        waitFor(() -> list2.getCount() == 2);
        // Position 1 is the footer; clicking it empties both the list and the stored text history.
        list2.performItemClick(list2.getAdapter().getView(1, null, list2), 1, 0);
        waitFor(() -> list2.getCount() == 0);
        assertEquals(0, historyCount(0));
    }

    @Test
    public void searchWithinGivenItems() {
        Intent intent = new Intent(app, TextSearchActivity.class);
        // With "items" given, the search runs over these two feeds only and the screen finishes
        // with a result instead of opening the result screen.
        intent.putParcelableArrayListExtra("items", new ArrayList<>(Arrays.asList(feed(101, 0.5f), feed(201, 0.7f))));
        TextSearchActivity textSearch = build(TextSearchActivity.class, intent);
        type(textSearch, "twill");
        clickUniqueText(textSearch, R.string.label_search);
        waitFor(textSearch::isFinishing);
        ArrayList<Feed> found = shadowOf(textSearch).getResultIntent().getParcelableArrayListExtra("search_result");
        assertEquals(1, found.size());
        assertEquals(201, found.get(0).fid);
        // The returned feed keeps the score of the item passed in, 0.7.
        assertEquals(0.7f, found.get(0).score, 0f);   // the score of the given item
    }

    @Test
    public void advancedSearchByComposition() {
        TextSearchActivity textSearch = openTextSearch(startMain());
        textSearch.findViewById(R.id.advanced_search_btn).performClick();
        // The advanced screen is started for a result from the text search screen, so its Intent
        // is taken from that screen's own queue.
        AdvancedTextSearchActivity advanced = build(AdvancedTextSearchActivity.class,
                shadowOf(textSearch).getNextStartedActivityForResult().intent);
        choose(advanced, R.id.selection_composition, "Cotton");
        clickUniqueText(advanced, R.string.label_search);
        assertEquals(Arrays.asList("Cotton poplin", "Cotton twill"), rows(open(SearchResultActivity.class)));
    }

    // ---- photo search ----

    @Test
    public void narrowPhotoResultsByText() throws Exception {
        // photoResults gives poplin and flannel; narrowing to Cotton should leave only poplin.
        SearchResultActivity results = photoResults();
        clickUniqueText(results, R.string.label_search_by_text);
        AdvancedTextSearchActivity advanced = open(AdvancedTextSearchActivity.class);
        choose(advanced, R.id.selection_composition, "Cotton");
        clickUniqueText(advanced, R.string.label_search);
        assertEquals(Arrays.asList("Cotton poplin"), rows(open(SearchResultActivity.class)));
    }

    @Test
    public void searchByCameraPhoto() throws Exception {
        signInNewCustomer();
        // The controller is kept so the same screen can be recreated while the camera is open.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        MainActivity main = controller.get();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Entry 0 of the photo source list is the camera.
        choosePhotoSource(main, 0);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes the photo to EXTRA_OUTPUT
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // Both halves have feed 201's colour, so only Cotton twill should match.
            picture(colourOf(201), colourOf(201)).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The result is delivered to the recreated screen, so that screen must still know where
        // the camera wrote the photo.
        main = controller.recreate().get();      // the system recreates the screen while the camera app is open
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("Cotton twill"), rows(cropAndSearch(main)));
        waitFor(() -> historyCount(1) == 1);      // the photo is kept in the image search history
    }

    @Test
    public void searchAgainFromPastPhoto() throws Exception {
        // The image history row stores the photo's file path as its search string.
        addHistory(writePhoto(colourOf(201), colourOf(201)).getAbsolutePath(), 1);
        // Entry 2 of the photo source list opens the image search history.
        choosePhotoSource(signedInMain(), 2);
        ActivityController<ImageSearchHistoryActivity> screen = Robolectric.buildActivity(ImageSearchHistoryActivity.class,
                startedScreen(ImageSearchHistoryActivity.class)).setup();
        GridView grid = screen.get().findViewById(R.id.grid_view);
        waitFor(() -> grid.getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Recreated after the tap, so the crop result must reach the new screen instance.
        screen.recreate();   // the screen is recreated (e.g. turned) while the crop screen is up
        assertEquals(Arrays.asList("Cotton twill"), rows(cropAndSearch(screen.get())));
    }

    @Test
    public void clearImageSearchHistory() throws Exception {
        addHistory(writePhoto(colourOf(201), colourOf(201)).getAbsolutePath(), 1);
        ImageSearchHistoryActivity history = openImageSearchHistory();
        GridView grid = history.findViewById(R.id.grid_view);
        waitFor(() -> grid.getCount() == 1);
        shadowOf(history).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> history.getString(R.string.clear_completed).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> grid.getCount() == 0);
        assertEquals(0, historyCount(1));
    }

    // ---- the result screen ----

    @Test
    public void openResultDetail() {
        SearchResultActivity results = textResults("poplin");
        // Tapping a row's image opens the detail screen of that feed.
        rowView(results, 0).findViewById(R.id.image).performClick();
        FeedDetailActivity detail = open(FeedDetailActivity.class);
        TextView title = detail.findViewById(R.id.feed_title);
        waitFor(() -> "Cotton poplin".contentEquals(title.getText()));
    }

    @Test
    public void favouriteAndUnfavouriteResult() {
        // A fresh customer, so the favourites checked below start empty.
        long uid = signInNewCustomer();
        SearchResultActivity results = textResults("poplin");
        View heart = rowView(results, 0).findViewById(R.id.favorite);
        heart.performClick();
        waitFor(() -> ((Feed) heart.getTag()).favorited);
        // The set must hold only 202, the feed shown in the poplin row.
        assertEquals(Collections.singleton(202L), favorites(uid));
        heart.performClick();
        waitFor(() -> !((Feed) heart.getTag()).favorited);
        assertTrue(favorites(uid).isEmpty());
    }

    @Test
    public void filterResultsByTags() throws Exception {
        SearchResultActivity results = photoResults();
        clickUniqueText(results, R.string.label_filter);
        ViewGroup compositions = results.findViewById(R.id.composition_selector);
        // The first composition chip is Cotton, which removes the flannel row.
        compositions.getChildAt(0).performClick();          // "Cotton"
        clickUniqueText(results, R.string.label_confirm);
        waitFor(() -> rows(results).equals(Arrays.asList("Cotton poplin")));
        // Confirming the filter also hides the filter panel.
        assertEquals(View.GONE, results.findViewById(R.id.filter_view).getVisibility());
    }

    @Test
    public void recropSearchedPhoto() throws Exception {
        SearchResultActivity results = photoResults();
        results.findViewById(R.id.original_image).performClick();
        // Cropping the same photo again still finds both feeds.
        assertEquals(2, rows(cropAndSearch(results)).size());
    }

    @Test
    public void emailSalesmanForCustomPhoto() throws Exception {
        SearchResultActivity results = photoResults();
        clickUniqueText(results, R.string.customize_photo);
        // The chooser is found by its action, since it names no component for startedScreen to
        // match.
        Intent chooser = started(i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"sales@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The attached stream must be the original picture the result screen was opened with.
        assertEquals(results.getIntent().getStringExtra("original_picture"),
                mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void uploadSearchedPhotoToCollection() throws Exception {
        SearchResultActivity results = photoResults();
        clickUniqueText(results, R.string.label_upload_photo);
        ImageUploadActivity upload = open(ImageUploadActivity.class);
        ((EditText) upload.findViewById(R.id.feed_code)).setText("CT-202");
        clickUniqueText(upload, R.string.label_upload);
        waitFor(upload::isFinishing);
        assertEquals(upload.getString(R.string.upload_succeeded), ShadowToast.getTextOfLatestToast());
        // The bytes of the displayed picture are what the upload must have sent.
        byte[] sent = Files.readAllBytes(new File(Uri.parse(results.getIntent().getStringExtra("display_picture")).getPath()).toPath());
        synchronized (server.state()) {
            List<SearchEndpoints.Upload> uploads = SearchEndpoints.of(server.state()).uploads;
            // The newest upload is the last entry in the server's list.
            SearchEndpoints.Upload last = uploads.get(uploads.size() - 1);
            assertEquals("CT-202", last.code);
            assertArrayEquals(sent, last.bytes);
        }
    }

    // ---- rules the jobs rest on ----

    /** The developer option names the image search server; a failed search is retried from the menu. */
    @Test
    public void imageSearchUsesChosenServerAndRetries() throws Exception {
        signInNewCustomer();
        // The preference names a server that is expected to make the image search fail and show
        // the failure toast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_image_search_server", "nowhere").commit();
        Intent intent = new Intent(app, ImageSearchActivity.class);
        intent.putExtra("search_image_uri", Uri.fromFile(writePhoto(colourOf(201), colourOf(201))));
        intent.putExtra("original_image_uri", Uri.parse("file:///original.jpg"));
        ImageSearchActivity search = build(ImageSearchActivity.class, intent);
        waitFor(() -> search.getString(R.string.image_search_failed_tips).equals(ShadowToast.getTextOfLatestToast()));

        // After switching to "backup", retrying from the menu must succeed and the server must
        // record that name.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_image_search_server", "backup").commit();
        shadowOf(search).clickMenuItem(R.id.action_retry);
        assertEquals(Arrays.asList("Cotton twill"), rows(open(SearchResultActivity.class)));
        synchronized (server.state()) {
            assertEquals("backup", SearchEndpoints.of(server.state()).lastImageServer);
        }
    }

    // ---- paths ----

    private MainActivity startMain() {
        return build(MainActivity.class, new Intent(app, MainActivity.class));
    }

    private MainActivity signedInMain() {
        signInNewCustomer();
        return startMain();
    }

    /** A customer of sales@example.com with a complete profile, new to this test (other tests change the seeded ones). */
    private static long signInNewCustomer() {
        String account = "search" + (++customers) + "@example.com";
        long uid = server.addUser(account, "search123", 0);
        synchronized (server.state()) {
            Info info = server.user(uid).info;
            info.name = "Sid Searcher";
            info.company = "Search Textiles";
            info.phone = "5550199";
            info.salesmanMail = "sales@example.com";
            info.salesmanId = server.user("sales@example.com").uid();
        }
        return signIn(account);
    }

    private TextSearchActivity openTextSearch(MainActivity main) {
        // The search bar is found by its hint text, and the text search screen is read from the
        // queue.
        clickUniqueText(main, R.string.label_search_hint);
        return open(TextSearchActivity.class);
    }

    private SearchResultActivity textResults(String query) {
        TextSearchActivity textSearch = openTextSearch(startMain());
        type(textSearch, query);
        clickUniqueText(textSearch, R.string.label_search);
        return open(SearchResultActivity.class);
    }

    /** Main › camera icon › Album › the picker › crop › image search: a photo half poplin, half flannel. */
    private SearchResultActivity photoResults() throws Exception {
        MainActivity main = signedInMain();
        // The photo is half poplin's colour and half flannel's, so the search should find both
        // feeds.
        writePhoto(colourOf(202), colourOf(301));
        choosePhotoSource(main, 1);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = build(ImagePickerActivity.class, pick);
        // The picker's first content child holds a ListView as its first child; clicking position
        // 0 picks the only photo on the device.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) root.getChildAt(0)).performItemClick(null, 0, 0);   // the one photo on the device
        // The picker's result goes back to MainActivity, which then starts the crop screen.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        SearchResultActivity results = cropAndSearch(main);
        List<String> rows = rows(results);
        // Sorted before comparing, so only the set of titles is checked, not the server's ranking.
        rows.sort(null);
        assertEquals(Arrays.asList("Cotton poplin", "Wool flannel"), rows);
        return results;
    }

    private ImageSearchHistoryActivity openImageSearchHistory() {
        MainActivity main = signedInMain();
        choosePhotoSource(main, 2);
        return open(ImageSearchHistoryActivity.class);
    }

    /** The search bar's camera icon, then the item of the photo source list. */
    private void choosePhotoSource(MainActivity main, int which) {
        ArrayList<View> views = new ArrayList<>();
        // The camera icon is found by its content description, the label_camera string.
        main.getWindow().getDecorView().findViewsWithText(views, main.getString(R.string.label_camera),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        views.get(0).performClick();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Uses the first shown AlertDialog that has a list and clicks position `which`,
            // passing it as the item id too.
            if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null) {
                ((AlertDialog) dialog).getListView().performItemClick(null, which, which);
                return;
            }
        }
        // The message says whether an account is signed in, which separates a missing sign-in from
        // a missing list.
        throw new AssertionError("no photo source list (signed in: " + AccountSession.INSTANCE.hasAccount() + ")");
    }

    /** The crop screen the activity started, confirmed, then the image search it leads to. */
    private SearchResultActivity cropAndSearch(Activity from) {
        // The crop screen is started for a result from `from`, so its Intent comes from that
        // activity's own queue.
        Intent cropIntent = shadowOf(from).getNextStartedActivityForResult().intent;
        CropImageActivity crop = build(CropImageActivity.class, cropIntent);
        clickUniqueText(crop, android.R.string.ok);
        // Handing the crop result back makes `from` start the image search, which in turn starts
        // the result screen.
        shadowOf(from).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        open(ImageSearchActivity.class);
        return open(SearchResultActivity.class);
    }

    // ---- helpers ----

    /** The next screen of this class that the app starts (the host keeps one queue of started screens). */
    private <T extends Activity> T open(Class<T> type) {
        return build(type, startedScreen(type));
    }

    /** The Intent that started the screen of that type. */
    private Intent startedScreen(Class<? extends Activity> type) {
        // Intents without a component, such as choosers, never match.
        return started(i -> i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()));
    }

    private Intent started(Predicate<Intent> wanted) {
        // Each poll drops a head entry that does not match and waits on an empty queue; it ends
        // only when the head matches.
        waitFor(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && !wanted.test(next)) {
                shadowOf(app).getNextStartedActivity();   // an earlier screen, already followed
                return false;
            }
            return next != null;
        });
        // The matching Intent is taken off the queue, so the next call looks past it.
        return shadowOf(app).getNextStartedActivity();
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the search field and types the text. */
    private static void type(TextSearchActivity textSearch, String text) {
        EditText edit = textSearch.findViewById(R.id.search_edit);
        edit.requestFocus();
        shadowOf(textSearch).setCurrentFocus(edit);   // the host's Activity.getCurrentFocus reads only this
        edit.setText(text);
    }

    /** Opens a PopupSelectionView through its row and taps the item with the title. */
    private static void choose(Activity activity, int selection, String title) {
        PopupSelectionView view = activity.findViewById(selection);
        ((View) view.getParent()).performClick();
        try {
            // The popup is reached by reflection on the private "popupMenu" field, then its item
            // is chosen by title.
            Field field = PopupSelectionView.class.getDeclaredField("popupMenu");
            field.setAccessible(true);
            MenuBuilder menu = (MenuBuilder) ((PopupMenu) field.get(view)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().toString().equals(title)) {
                    menu.performItemAction(menu.getItem(i), 0);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no item " + title);
    }

    /** Titles of the result rows as the grid shows them. */
    private static List<String> rows(SearchResultActivity results) {
        // The activity is laid out first so the grid has child views to read.
        layout(results);
        RecyclerView grid = results.findViewById(R.id.grid_view);
        List<String> titles = new ArrayList<>();
        // Only the grid's attached children are read, so rows outside the laid-out area are not
        // counted.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static View rowView(SearchResultActivity results, int position) {
        layout(results);
        return ((RecyclerView) results.findViewById(R.id.grid_view)).getChildAt(position);
    }

    private static Feed feed(long fid, float score) {
        // A feed with only an id and a score, enough for a search over given items.
        Feed feed = new Feed();
        feed.fid = fid;
        feed.score = score;
        return feed;
    }

    private static Set<Long> favorites(long uid) {
        synchronized (server.state()) {
            // Copied under the lock so later checks do not read the server's live set.
            return new HashSet<>(server.user(uid).favorites);
        }
    }

    private void addHistory(String searchString, int type) {
        ContentValues values = new ContentValues();
        values.put("search_string", searchString);
        values.put("search_time", System.currentTimeMillis());
        values.put("type", type);
        app.getContentResolver().insert(SearchHistoryTable.uri, values);
    }

    private int historyCount(int type) {
        // Counts history rows of one type, 0 for text or 1 for images.
        try (Cursor cursor = app.getContentResolver().query(SearchHistoryTable.uri, null, "type=" + type, null, null)) {
            return cursor.getCount();
        }
    }

    /** The colour of a seeded feed's first picture, as the server holds it. */
    private static int colourOf(long fid) {
        byte[] png;
        synchronized (server.state()) {
            String url = server.state().feeds.get(fid).picUrls.get(0);
            // The key is the part of the URL after "/files/"; for ".../files/a.png" it is "a.png".
            png = server.state().files.get(url.substring(url.indexOf("/files/") + "/files/".length()));
        }
        // The colour of the top-left pixel stands for the whole picture.
        return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
    }

    /** A photo on the device's storage, its top half one colour and its bottom half another. */
    private static File writePhoto(int top, int bottom) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        // Always the same name in DCIM, so a later photo overwrites an earlier one.
        File file = new File(dir, "photo.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            picture(top, bottom).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static Bitmap picture(int top, int bottom) {
        // 64×64 pixels: rows 0 to 31 get the top colour, rows 32 to 63 the bottom one.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(top);
        canvas.drawRect(0, 0, 64, 32, paint);
        paint.setColor(bottom);
        canvas.drawRect(0, 32, 64, 64, paint);
        return bitmap;
    }
}

/*
 * Tests the personal-info screen and the screens it opens: avatar picking and cropping, one-field
 * editing, the gender and birthday dialogs, and region and salesman selection. Most tests make
 * their own customer with addCustomer, so edits don't touch the shared fixture account. They open
 * Profile › My account, make the change, then check the server's user record and often the
 * signed-in session in AccountSession too.
 */
package com.bralevex.app.profile;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.session.AccountSession;
import com.bralevex.server.Model;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** My profile, avatar, one-field edits, gender and birthday, region, salesman. */
public class PersonalInfoJobsTest extends ProfileTestBase {

    /** A customer with a complete profile (or, with salesman null, one without a salesman). */
    private static String addCustomer(String account, String salesman) {
        // Creating the account here lets each test change its own profile.
        long uid = server.addUser(account, "secret1", 0);
        synchronized (server.state()) {
            Model.Info info = server.user(uid).info;
            info.name = "Pat Buyer";
            info.company = "Pat Textiles";
            info.phone = "5550199";
            // With salesman null, salesmanId and salesmanMail keep what addUser gave them. The
            // last test needs that to get the complete-profile prompt.
            if (salesman != null) {
                info.salesmanId = server.user(salesman).uid();
                info.salesmanMail = salesman;
            }
        }
        return account;
    }

    private PersonalInfoActivity myAccount(String account) {
        MainActivity main = profileTab(account);
        click(main, R.id.my_account);
        return next(main);
    }

    @Test
    public void viewMyProfile() {
        MainActivity main = profileTab("customer@example.com");
        assertEquals("Carla Customer", text(main, R.id.name));
        assertBelowTheBar(main, main.findViewById(R.id.avatar));
        assertBelowTheBar(main, main.findViewById(R.id.name));
        assertEquals(app.getString(R.string.role_buyer), text(main, R.id.role));
        // A buyer sees no customers entry but does see delivery addresses, the reverse of the
        // seller's tab.
        assertEquals(View.GONE, main.findViewById(R.id.my_customers_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.delivery_address).getVisibility());

        click(main, R.id.my_account);
        PersonalInfoActivity info = next(main);
        // The region line fills in after the screen opens, so it is awaited; the other fields are
        // then read directly.
        waitFor(() -> "北京市 北京市 东城区".equals(text(info, R.id.region)));
        assertEquals("5550100", text(info, R.id.phone_number));
        assertEquals("Female", text(info, R.id.gender));
        assertEquals("Carla Textiles", text(info, R.id.company));
        assertEquals(View.GONE, info.findViewById(R.id.salesman_container).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.my_qrcode_container).getVisibility());
    }

    @Test
    public void changeMyAvatar() throws Exception {
        String account = addCustomer("avatar@example.com", "sales@example.com");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PersonalInfoActivity info = myAccount(account);
        clickText(info, app.getString(R.string.profile_avatar));

        // Tapping the avatar row starts a GET_CONTENT request for a result, which the test answers
        // itself below.
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A real 120 by 80 PNG is written to the cache, so the returned file Uri points at a
        // decodable image.
        File photo = new File(app.getCacheDir(), "portrait.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // Returning the image opens one more screen. Confirming it with OK and handing its result
        // back is what leads to the server update awaited below.
        Activity crop = next(info);
        clickText(crop, app.getString(android.R.string.ok));
        returnResult(crop, info);
        // Ends once the server holds an avatar and the session reports the same value.
        waitFor(() -> server.user(account).info.avatar != null
                && server.user(account).info.avatar.equals(AccountSession.INSTANCE.getAvatar()));
    }

    @Test
    public void editMyName() {
        String account = addCustomer("rename@example.com", "sales@example.com");
        PersonalInfoActivity info = myAccount(account);
        clickText(info, app.getString(R.string.name));
        ChangeUserInfoActivity edit = next(info);
        assertEquals("Pat Buyer", text(edit, R.id.edit_text));

        type(edit, R.id.edit_text, "Pat Renamed");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitFor(edit::isFinishing);
        // The new name must reach both the server record and the session.
        assertEquals("Pat Renamed", server.user(account).info.name);
        assertEquals("Pat Renamed", AccountSession.INSTANCE.getName());
    }

    @Test
    public void setMyGenderAndBirthday() {
        String account = addCustomer("gender@example.com", "sales@example.com");
        PersonalInfoActivity info = myAccount(account);
        // A new customer shows Male before any choice is made.
        assertEquals("Male", text(info, R.id.gender));

        clickText(info, app.getString(R.string.gender));
        // Item 1 of the gender dialog is Female, which the server stores as 1.
        choose(dialog(), 1);
        waitFor(() -> "Female".equals(text(info, R.id.gender)));
        assertEquals(1, server.user(account).info.gender);

        clickText(info, app.getString(R.string.profile_birthday));
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // updateDate takes a 0-based month, so 2 is March.
        picker.updateDate(2000, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deprecated Date constructor counts years from 1900 and months from 0, so 100, 2, 15
        // is 15 March 2000 at local midnight. The server must store that same value.
        long march15 = new Date(100, 2, 15).getTime();
        // The screen shows the birthday in the default locale's date format, so the expected text
        // is built the same way.
        String shown = SimpleDateFormat.getDateInstance().format(new Date(march15));
        waitFor(() -> shown.equals(text(info, R.id.birthday)));
        assertEquals(march15, server.user(account).info.birthday);
    }

    @Test
    public void setMyRegion() {
        String account = addCustomer("region@example.com", "sales@example.com");
        PersonalInfoActivity info = myAccount(account);
        clickText(info, app.getString(R.string.profile_region));
        RegionSelectionActivity region = next(info);

        // Each level's list loads after the previous pick, so the next name is awaited before it
        // is tapped.
        waitFor(() -> withText(region.getWindow().getDecorView(), "浙江省") != null);
        clickText(region, "浙江省");
        waitFor(() -> withText(region.getWindow().getDecorView(), "杭州市") != null);
        clickText(region, "杭州市");
        waitFor(() -> withText(region.getWindow().getDecorView(), "西湖区") != null);
        clickText(region, "西湖区");
        returnResult(region, info);

        waitFor(() -> "浙江省 杭州市 西湖区".equals(text(info, R.id.region)));
        Model.Info stored = server.user(account).info;
        // The server keeps codes for province, city and county while the screen shows names; the
        // session holds the county code.
        assertEquals("330000 330100 330106", stored.province + " " + stored.city + " " + stored.county);
        assertEquals("330106", AccountSession.INSTANCE.getCounty());
    }

    @Test
    public void chooseMySalesmanFromTheCompleteProfilePrompt() {
        String account = addCustomer("nosales@example.com", null);
        // A staff account with no name is added, so the salesman list has at least two entries
        // before filtering.
        server.addUser("unnamed.sales@example.com", "secret1", 1);   // staff who haven't given their name are listed too
        MainActivity main = profileTab(account);
        // A customer with no salesman gets the complete-profile prompt when the profile tab opens.
        // Its positive button leads to the personal-info screen.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.complete_user_info_tip),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        PersonalInfoActivity info = next(main);

        clickText(info, app.getString(R.string.profile_salesman));
        SalesmanSelectionActivity select = next(info);
        ListView list = select.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() >= 2);
        // After typing part of a name, the test lets 300 ms of main-looper time pass and then
        // expects a single row.
        type(select, R.id.edit_text, "Sam Sa");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, list.getAdapter().getCount());
        // Picking the row brings up a confirmation, and its positive button sets the salesman and
        // closes the screen.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);

        waitFor(select::isFinishing);
        assertEquals(server.user("sales@example.com").uid(), server.user(account).info.salesmanId);
        assertEquals("sales@example.com", AccountSession.INSTANCE.getSalesmanMail());
    }
}

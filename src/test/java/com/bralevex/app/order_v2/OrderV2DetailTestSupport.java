package com.bralevex.app.order_v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.message.ContactCache;
import com.bralevex.server.Model.User;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Order v2 jobs of attachments, the requirement and steps, and people: on top of
 * OrderV2TestSupport (people, orders, the app's start, lists and dialogs), the
 * order detail opened from the Order tab, the device's gallery, and contact rows.
 */
public abstract class OrderV2DetailTestSupport extends OrderV2TestSupport {
    private static int names;

    /** A name no other test used (contact searches find only this person). */
    protected static String unique(String name) {
        return name + " " + (char) ('A' + names / 26 % 26) + (char) ('A' + names++ % 26);
    }

    /** Staff who may manage order permissions and relations (Settings shows the admin rows). */
    protected static long admin(String name) {
        long uid = staff(name, false);
        synchronized (server.state()) {
            server.user(uid).orderAdmin = 1;
        }
        return uid;
    }

    /** Main › Order tab › the one row of the first tab › Detail, loaded (for its one open order). */
    protected OrderDetailActivity openDetail() {
        MainActivity main = startMain();
        ListView open = tab(openOrderTab(main).getView(), 0);
        settle(() -> rows(open) == 1);
        row(open, 0).findViewById(R.id.detail_button).performClick();
        OrderDetailActivity detail = openNext();
        waitFor(() -> text(detail.getWindow().getDecorView(), R.id.order_id_value_view).length() > 0);
        return detail;
    }

    /** Taps an entry of the detail's header and builds the screen it opens. */
    protected <T extends Activity> T openFromDetail(OrderDetailActivity detail, int entry) {
        detail.findViewById(entry).performClick();
        return openNext();
    }

    /** Waits for the detail's permission reply, which decides whether the requirement opens editable. */
    protected static void waitForEditRights(OrderDetailActivity detail) {
        waitFor(() -> ReflectionHelpers.<Boolean>getField(detail, "editable"));
    }

    /** A picture on the device's storage, where the gallery (ImagePicker) finds it; returns its bytes. */
    protected static byte[] galleryPicture(String name) {
        byte[] bytes = ("picture " + name).getBytes(StandardCharsets.UTF_8);
        write(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name), bytes);
        return bytes;
    }

    protected static void write(File file, byte[] bytes) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The gallery the screen just opened (ImagePicker): picks the named picture (ticks it and
     * confirms in multiple mode) and hands the answer back to the screen.
     */
    protected void pickPicture(Activity screen, String name) {
        Intent request = lastStarted();
        Activity picker = build(request);
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                position = i;
            }
        }
        if (list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            list.setItemChecked(position, true);
            find(picker.getWindow().getDecorView(), Button.class).performClick();
        } else {
            list.performItemClick(null, position, position);
        }
        shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Waits until the contacts synced at the start hold the person (contact pickers read them). */
    protected static void waitForContact(long uid) {
        waitFor(() -> ContactCache.INSTANCE.findAccount(uid) != null);
    }

    /** Types into a contact list's search field; waits for the one row it leaves and returns it. */
    protected static View searchContact(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.search_edit)).setText(text);
        ListView list = screen.findViewById(R.id.list_view);
        settle(() -> rows(list) == 1 && text(row(list, 0), R.id.name).contains(text));
        View row = row(list, 0);
        assertNotNull(row);
        return row;
    }

    protected static User user(long uid) {
        return server.user(uid);
    }
}

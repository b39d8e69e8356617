package com.bralevex.app.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.ServerTestBase;
import com.bralevex.app.SplashActivity;
import com.bralevex.app.message.ContactCache;
import com.bralevex.chat.ChatManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start path (launcher › splash › main) and the moves the start jobs make on its screens. */
abstract class StartTestBase extends ServerTestBase {

    /** ChatManager and ContactCache are process-wide enums: each test begins signed out of chat, with no contacts. */
    @Before
    public void signOutOfChat() {
        ChatManager.INSTANCE.logout();
        ContactCache.INSTANCE.clearCache();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launcher › SplashActivity › (1 s) › MainActivity, built from the Intent the splash sent. */
    protected MainActivity startApp() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        return next(MainActivity.class);
    }

    /** Builds the activity the app started last (from an activity or the application), checking its class. */
    protected static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks the view with this id (a bottom-tab item, a button...). */
    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row showing this string (rows wired by android:onClick, without an id). */
    protected static void clickText(Activity activity, int stringId) {
        View view = withText(activity.getWindow().getDecorView(), activity.getString(stringId));
        assertNotNull("no view showing " + activity.getString(stringId), view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The dialog shown last, still showing. */
    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    protected static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a button (DialogInterface.BUTTON_*) of an AppCompat alert dialog. */
    protected static void tap(Dialog dialog, int which) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.bralevex.app.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.ServerTestBase;
import com.bralevex.app.SplashActivity;
import com.bralevex.app.session.AccountSession;
import com.bralevex.chat.ChatManager;
import com.bralevex.server.OrderV1Endpoints;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile jobs start at launcher › splash › Main › Profile tab; helpers follow the Intents the screens send. */
public abstract class ProfileTestBase extends ServerTestBase {

    private Set<Long> seededUsers;

    /** ChatManager is a process-wide enum: each test begins with nobody signed in to chat. */
    @Before
    public void signOutOfChat() {
        ChatManager.INSTANCE.logout();
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (server.state()) {
            seededUsers = new HashSet<>(server.state().users.keySet());
        }
    }

    /** Takes the users a test added (invited ones too) and their v1 orders off the server, so other areas count what they expect. */
    @After
    public void dropAddedUsers() {
        synchronized (server.state()) {
            for (Long uid : new ArrayList<>(server.state().users.keySet())) {
                if (!seededUsers.contains(uid)) {
                    for (OrderV1Endpoints.Order order : OrderV1Endpoints.ordersOf(server, uid)) {
                        server.state().ordersV1.byOid.remove(order.oid);
                    }
                    server.state().dropTokens(uid);
                    server.state().users.remove(uid);
                }
            }
        }
    }

    /** Signs the account in, starts the app and opens the Profile tab once the profile has arrived. */
    protected MainActivity profileTab(String account) {
        signIn(account);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainActivity main = next(splash);
        waitFor(() -> AccountSession.INSTANCE.getEmail() != null);
        click(main, R.id.tab_bar_profile);
        return main;
    }

    /** Builds the activity started last (by the activity or the app), keeping its Intent for returnResult. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("nothing started", intent);
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            T started = (T) Robolectric.buildActivity(cls, intent).setup().get();
            started.getIntent().putExtra("__request_intent", intent);
            return started;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the finished child's result to the screen that started it for result. */
    protected static void returnResult(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        Intent request = child.getIntent().getParcelableExtra("__request_intent");
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row that shows this text (rows wired by android:onClick or a listener on a parent). */
    protected static void clickText(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view showing " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first row of the list that shows the text; false while no row shows it. */
    protected static boolean tapRow(ListView list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (withText(row, text) != null) {
                list.performItemClick(row, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** The first ListView of the tree. */
    protected static ListView firstList(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = firstList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types into the field as a user does: it takes the focus first. */
    protected static void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);   // the host's Activity.getCurrentFocus reads only this
        field.setText(text);
    }

    /** The dialog shown last, still showing. */
    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps a button (DialogInterface.BUTTON_*) of an AppCompat alert dialog. */
    protected static void tap(Dialog dialog, int which) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks entry `which` of the list of an AppCompat alert dialog. */
    protected static void choose(Dialog dialog, int which) {
        ListView list = ((android.support.v7.app.AlertDialog) dialog).getListView();
        list.performItemClick(list.getChildAt(which), which, list.getItemIdAtPosition(which));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

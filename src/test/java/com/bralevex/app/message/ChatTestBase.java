package com.bralevex.app.message;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.ServerTestBase;
import com.bralevex.app.VenusApp;
import com.bralevex.app.database.ContactTable;
import com.bralevex.app.database.MessageTable;
import com.bralevex.chat.ChatManager;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/** Chat tests: start signed out of chat, sign a seeded user in and run the app from MainActivity. */
public abstract class ChatTestBase extends ServerTestBase {
    protected static final String CUSTOMER = "customer@example.com";
    protected static final String SALES = "sales@example.com";
    protected static final String ADMIN = "admin@example.com";

    protected static final TIMCallBack NO_CALLBACK = new TIMCallBack() {
        @Override
        public void onError(int code, String desc) {
            throw new AssertionError(desc);
        }

        @Override
        public void onSuccess() {
        }
    };

    private final List<ActivityController<?>> started = new ArrayList<>();
    private final Set<ActivityController<?>> stopped = new HashSet<>();

    @Before
    public void logOutOfChat() {
        // lets the contact cache's start-up reload (its own thread) finish before the database closes
        AtomicBoolean reloaded = new AtomicBoolean();
        ContactCache.ContactListener listener = () -> reloaded.set(true);
        ContactCache.INSTANCE.addListener(listener);
        app.getContentResolver().notifyChange(ContactTable.CONTACT_URI, null);
        waitFor(reloaded::get);
        ContactCache.INSTANCE.removeListener(listener);
        // ChatManager and ContactCache outlive the app between tests: the app's own logout resets them
        ((VenusApp) app).logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void destroyActivities() {
        toBackground();
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).get().isDestroyed()) {
                started.get(i).destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops every started activity (the app leaves the foreground). */
    protected void toBackground() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (stopped.add(started.get(i))) {
                started.get(i).pause().stop();
            }
        }
        pump();
    }

    protected static long uid(String account) {
        return server.user(account).uid();
    }

    /** Signs the account in and starts MainActivity; waits for its chat login and contact sync. */
    protected MainActivity startMain(String account, String contact) {
        long uid = signIn(account);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        waitFor(() -> ChatManager.INSTANCE.getLoginUserId() == uid
                && ContactCache.INSTANCE.findAccount(uid(contact)) != null);
        return main;
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        pump();
        return controller.get();
    }

    /** Starts the activity of the Intent the screen sent last. */
    protected Activity startNext(Activity from) {
        return startIntent(shadowOf(from).getNextStartedActivity());
    }

    protected Activity startIntent(Intent next) {
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void openMessageTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.tab_bar)).setSelectedItemId(R.id.tab_bar_message);
        pump();
    }

    /** Runs the main looper's due and soon-due work (layout frames, short delays). */
    protected static void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The visible texts under the view, laid out at phone size, depth first. */
    protected static List<String> texts(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The first view under root showing the text (laid out as in texts()). */
    protected static View viewWithText(View root, String text) {
        texts(root);
        return find(root, v -> v.getVisibility() == View.VISIBLE && v instanceof TextView
                && text.equals(((TextView) v).getText().toString()));
    }

    /** Clicks (or long-clicks) the row of a list (ListView or RecyclerView) that shows the text. */
    protected static void clickRow(ViewGroup list, String text, boolean longClick) {
        View view = viewWithText(list, text);
        if (view == null) {
            throw new AssertionError("no row shows " + text + ": " + texts(list));
        }
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        if (longClick) {
            view.performLongClick();
        } else if (list instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            int position = adapterView.getPositionForView(view);
            adapterView.performItemClick(view, position, adapterView.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        pump();
    }

    /** The chat bubble (R.id.bubble) of the message showing the text. */
    protected static View bubble(View list, String text) {
        View view = viewWithText(list, text);
        while (view != null && view.getId() != R.id.bubble) {
            view = (View) view.getParent();
        }
        if (view == null) {
            throw new AssertionError("no bubble shows " + text + ": " + texts(list));
        }
        return view;
    }

    /** Whether the bubble of the first text is shown above the bubble of the second. */
    protected static boolean shownAbove(View list, String upper, String lower) {
        int[] upperAt = new int[2];
        int[] lowerAt = new int[2];
        bubble(list, upper).getLocationInWindow(upperAt);
        bubble(list, lower).getLocationInWindow(lowerAt);
        return upperAt[1] < lowerAt[1];
    }

    /** The item view of the first shown holder of the type. */
    protected static View holderView(RecyclerView list, Class<?> holderType) {
        texts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holderType.isInstance(list.getChildViewHolder(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no " + holderType.getSimpleName() + " shown");
    }

    /** Message tab, menu Contacts: the contact list. */
    protected ContactsActivity openContacts(MainActivity main) {
        openMessageTab(main);
        shadowOf(main).clickMenuItem(R.id.action_show_contacts);
        return (ContactsActivity) startNext(main);
    }

    /** The contact list, the peer's row, Send message: the chat with the peer. */
    protected MessageActivity openChat(MainActivity main, String peer) {
        ContactsActivity contacts = openContacts(main);
        ListView list = contacts.findViewById(R.id.list_view);
        String name = server.user(peer).info.name;
        settle(() -> String.join(" ", texts(list)).contains(name));
        clickRow(list, name + "(" + peer + ")", false);
        ContactProfileActivity profile = (ContactProfileActivity) startNext(contacts);
        profile.findViewById(R.id.send_message).performClick();
        return (MessageActivity) startNext(profile);
    }

    /** Picks an item of the latest (support) item dialog. */
    protected static void chooseDialogItem(int index) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        pump();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest (support) alert dialog. */
    protected static void pressDialogButton(int which) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        pump();
    }

    /** A small PNG file (a gallery picture, a camera photo). */
    protected static File png(File file) {
        file.getParentFile().mkdirs();
        try {
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /**
     * The peer, on its own device, sends the messages to uid through the IM server; the device the
     * app runs on is then signed in as before.
     */
    protected static void peerSends(long peer, long to, TIMElem... elems) {
        TIMManager im = TIMManager.getInstance();
        String me = im.getLoginUser();
        im.login(String.valueOf(peer), server.userSig(peer), NO_CALLBACK);
        for (TIMElem elem : elems) {
            TIMMessage msg = new TIMMessage();
            msg.addElement(elem);
            im.getConversation(TIMConversationType.C2C, String.valueOf(to)).sendMessage(msg, new TIMValueCallBack<TIMMessage>() {
                @Override
                public void onError(int code, String desc) {
                    throw new AssertionError(desc);
                }

                @Override
                public void onSuccess(TIMMessage timMessage) {
                }
            });
        }
        if (me != null) {
            im.login(me, server.userSig(Long.parseLong(me)), NO_CALLBACK);
        } else {
            im.logout(NO_CALLBACK);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static TIMTextElem text(String text) {
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        return elem;
    }

    /** Rows of the signed-in user's message table with the peer: "type status read content", oldest first. */
    protected List<String> messageRows(String cid) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MessageTable.uri, null, "cid=?", new String[]{cid}, "timestamp ASC")) {
            while (c.moveToNext()) {
                rows.add(c.getInt(c.getColumnIndex("type")) + " " + c.getInt(c.getColumnIndex("status")) + " "
                        + c.getInt(c.getColumnIndex("read")) + " " + c.getString(c.getColumnIndex("content")));
            }
        }
        return rows;
    }
}

/*
 * Shows the conversation list, newest message first, and keeps it current by querying the
 * conversation provider again whenever that table changes, ContactCache reports new profiles, or
 * the fragment's visibility hint is set. Provider reads and deletes run on a worker thread owned
 * by the fragment, and their results reach the views only as messages to uiHandler. A tap opens
 * MessageActivity for that conversation; a long press offers a delete that removes its messages
 * and then its conversation row while a loading dialog is shown. onCreate builds the thread and
 * observer, onCreateView registers them and posts the first load, and onDestroy undoes the
 * registrations.
 */
package com.bralevex.app.message;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.stfalcon.chatkit.dialogs.DialogsList;
import com.bralevex.app.R;
import com.bralevex.app.database.ConversationTable;
import com.bralevex.app.database.MessageTable;
import com.bralevex.app.widget.LoadingDialog;
import com.bralevex.app.message.model.Conversation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationFragment extends Fragment implements ContactCache.ContactListener {
    /**
     * Also used as the worker thread's name and as the log tag.
     */
    public static final String TAG = "c";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        workerThread = new HandlerThread(TAG);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        // Bound to workerHandler, so each change notification queries the provider on the worker
        // thread and not on the main thread.
        conversationObserver = new ContentObserver(workerHandler) {
            @Override
            public void onChange(boolean selfChange) {
                reloadConversations();
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Routes the URI form to the one-argument form, so both kinds of notification
                // reload the same way.
                onChange(selfChange);
            }
        };

    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        reloadConversations();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied.
        View layout = inflater.inflate(R.layout.fragment_conversation, null);
        conversationList = (DialogsList) layout.findViewById(R.id.conversation_list);

        adapter = new com.stfalcon.chatkit.dialogs.DialogsListAdapter<>(R.layout.item_custom_conversation, new ImageUrlLoader());
        adapter.setDatesFormatter(new ConversationDateFormatter(getContext()));
        adapter.setOnDialogClickListener((com.stfalcon.chatkit.dialogs.DialogsListAdapter.OnDialogClickListener<Conversation>) conversation -> openConversation(conversation));
        adapter.setOnDialogLongClickListener((com.stfalcon.chatkit.dialogs.DialogsListAdapter.OnDialogLongClickListener<Conversation>) conversation -> onDeleteRequested(conversation));
        conversationList.setAdapter(adapter);

        // Registered here and removed in onDestroy(), paired with the observer registration below.
        ContactCache.INSTANCE.addListener(this);

        // Created before the observer can trigger anything, because the delete messages handled by
        // FragmentHandler dereference loadingDialog.
        loadingDialog = LoadingDialog.createLoadingDialog(getContext());
        getActivity().getContentResolver().registerContentObserver(ConversationTable.CONVERSATION_URI, true, conversationObserver);
        // The first load is posted to the worker so that onCreateView returns without waiting on
        // the provider query.
        workerHandler.post(() -> reloadConversations());

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreateView. quit discards any reload or delete still
        // queued on the worker thread.
        getActivity().getContentResolver().unregisterContentObserver(conversationObserver);
        workerThread.quit();

        ContactCache.INSTANCE.removeListener(this);
    }

    @Override
    public void onContactsChanged() {
        reloadConversations();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_conversation, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_contacts:
                openContacts();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * May run on any thread; it does nothing once getContext() is null. The list is handed to uiHandler,
     * which runs on the looper of the thread that created the fragment.
     */
    private void reloadConversations() {
        if (getContext() == null) {
            return;
        }

        // Ordering by last_message_timestamp DESC puts the conversation with the most recent
        // message at the top.
        Cursor cursor = getContext().getContentResolver().query(ConversationTable.CONVERSATION_URI, null, null, null, "last_message_timestamp DESC");
        if (cursor != null) {
            Log.d(TAG, "conversation count = " + cursor.getCount());
            List<Conversation> conversations = new ArrayList<>();
            while (cursor.moveToNext()) {
                conversations.add(MessageUtils.parseConversation(cursor));
            }
            cursor.close();
            // The list goes in msg.obj, so the adapter is changed only on uiHandler's thread.
            uiHandler.obtainMessage(MSG_UPDATE_CONVERSATION_LIST, conversations).sendToTarget();
        }
    }

    private void openConversation(Conversation conversation) {
        Intent intent = new Intent(getContext(), MessageActivity.class);
        intent.putExtra("cid", conversation.getConversationId());
        intent.putExtra("type", conversation.getType().getCode());
        startActivity(intent);
    }

    private void onDeleteRequested(Conversation conversation) {
        showDeleteDialog(conversation.getConversationId());
    }

    private void showDeleteDialog(final String cid) {
        new android.support.v7.app.AlertDialog.Builder(getContext())
                .setItems(new String[] { getString(R.string.delete) }, (dialog, which) -> onDeleteConfirmed(cid, dialog, which)).show();
    }

    private void onDeleteConfirmed(String cid, DialogInterface dialogInterface, int index) {
        // Index 0 is the only item the dialog offers, the delete entry.
        if (index == 0) {
            workerHandler.post(() -> deleteConversationAsync(cid));
        }
    }

    private void deleteConversationAsync(String cid) {
        deleteConversation(cid);
    }

    /**
     * Runs on the worker thread. Messages are deleted before the conversation row, and the loading
     * dialog is shown before the deletes and dismissed after them through uiHandler.
     */
    private void deleteConversation(String cid) {
        uiHandler.obtainMessage(MSG_DELETING_CONVERSATION).sendToTarget();
        getContext().getContentResolver().delete(MessageTable.uri, "cid=?", new String[] { cid });
        getContext().getContentResolver().delete(ConversationTable.CONVERSATION_URI, "cid=?", new String[] { cid });
        uiHandler.obtainMessage(MSG_DELETE_CONVERSATION_DONE).sendToTarget();
    }

    private void openContacts() {
        startActivity(new Intent(getContext(), ContactsActivity.class));
    }

    private com.stfalcon.chatkit.dialogs.DialogsListAdapter<Conversation> adapter;
    private DialogsList conversationList;

    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Created when the field is initialised, before onCreate runs.
     */
    private Handler uiHandler = new FragmentHandler(this);

    /**
     * Values for msg.what, handled by FragmentHandler.handleMessage.
     */
    private static final int MSG_UPDATE_CONVERSATION_LIST = 0x00;
    private static final int MSG_DELETING_CONVERSATION = 0x01;
    private static final int MSG_DELETE_CONVERSATION_DONE = 0x02;

    private ContentObserver conversationObserver;

    private LoadingDialog loadingDialog;

    /**
     * Static with only a weak reference, so queued messages do not keep a destroyed fragment
     * alive; once it is collected, messages are dropped.
     */
    private static class FragmentHandler extends Handler {
        public FragmentHandler(ConversationFragment host) {
            fragmentRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            ConversationFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case MSG_UPDATE_CONVERSATION_LIST: {
                        // This cast holds because only reloadConversations sends this code, and it
                        // always passes a List<Conversation>.
                        fragment.adapter.setItems((List<Conversation>) msg.obj);
                        break;
                    }
                    case MSG_DELETING_CONVERSATION: {
                        fragment.loadingDialog.setMessage(fragment.getString(R.string.deleting));
                        fragment.loadingDialog.show();
                        break;
                    }
                    case MSG_DELETE_CONVERSATION_DONE: {
                        fragment.loadingDialog.dismiss();
                        break;
                    }
                }
            }
        }

        private WeakReference<ConversationFragment> fragmentRef;
    }

    /**
     * Dates passing the first check of DateFormatter show only the time, and those passing the second show
     * the yesterday string. All others use the locale's short date format.
     */
    private static class ConversationDateFormatter implements com.stfalcon.chatkit.utils.DateFormatter.Formatter {

        /**
         * The context supplies the locale-aware time and date formats and the yesterday string
         * used below.
         */
        public ConversationDateFormatter(Context context) {
            this.context = context;
        }

        @Override
        public String format(Date date) {
            if (com.stfalcon.chatkit.utils.DateFormatter.isToday(date)) {
                return DateFormat.getTimeFormat(context).format(date);
            }
            else if (com.stfalcon.chatkit.utils.DateFormatter.isYesterday(date)) {
                return context.getString(R.string.message_date_header_yesterday);
            }
            else {
                return DateFormat.getDateFormat(context).format(date);
            }
        }

        private Context context;
    }
}

/*
 * Lists contacts from the ContactTable content URI through loader 0, and reacts to a tap in one of
 * several ways. The "type" extra limits rows to salesmen (2) or customers (3) and sets the title.
 * Search text is debounced through a Handler before the loader restarts with it. A tap does one of
 * four things by type: type 1 opens a chat, type 2 returns the uid or opens the order-type screen
 * depending on TYPE_ACTION, type 3 returns "customer_uid", and any other type opens
 * ContactProfileActivity. Each row's view carries its uid as its tag.
 */
package com.bralevex.app.message;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.database.ContactTable;
import com.bralevex.app.order_v2.UserOrderTypeActivity;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.message.model.ConversationType;

import java.lang.ref.WeakReference;

public class ContactsActivity extends BaseActivity {
    private static String TAG = "ContactsActivity";

    private int type;
    private EditText searchEdit;
    private ListView listView;

    private Feed feed;
    private ContactsAdapter adapter;

    private int typeAction;

    /**
     * Builds the query from type and any "search_text" argument, and hands finished cursors to the
     * adapter.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader;
            String selection = null;
            String[] selectionArgs = null;
            String filterName = null;
            if (args != null && args.containsKey("search_text")) {
                filterName = args.getString("search_text");
            }
            // For example, type 2 with search "li" gives "role=1 and (name like ? or account like
            // ?)" with "%li%" bound to both; with no search text, type 2 or 3 filters by role
            // only, and any other type has a null selection, so all rows load.
            switch (type) {
                // salesmen only
                case 2: {
                    if (!TextUtils.isEmpty(filterName)) {
                        selection = "role=1 and (name like ? or account like ?)";
                        selectionArgs = new String[]{"%" + filterName + "%", "%" + filterName + "%"};
                    } else {
                        selection = "role=1";
                    }
                    break;
                }
                // customers only
                case 3: {
                    if (!TextUtils.isEmpty(filterName)) {
                        selection = "role=0 and (name like ? or account like ?)";
                        selectionArgs = new String[]{"%" + filterName + "%", "%" + filterName + "%"};
                    } else {
                        selection = "role=0";
                    }
                    break;
                }
                default: {
                    if (!TextUtils.isEmpty(filterName)) {
                        selection = "name like ? or account like ?";
                        selectionArgs = new String[]{"%" + filterName + "%", "%" + filterName + "%"};
                    }
                    break;
                }
            }

            // Sorting by role ascending puts customers (0) before salesmen (1).
            loader = new CursorLoader(ContactsActivity.this, ContactTable.CONTACT_URI, null,
                    selection, selectionArgs, "role ASC");
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor hands back the previous cursor without closing it, so it is closed here
            // to avoid leaking it.
            Cursor oldCursor = adapter.swapCursor(data);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // do nothing
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        type = getIntent().getIntExtra("type", 0);
        feed = getIntent().getParcelableExtra("feed");
        typeAction = getIntent().getIntExtra("TYPE_ACTION", 0);
        Log.i(TAG, "mTypeAction :" + typeAction);
        // initViews must run before initLoader, because onLoadFinished writes into the adapter it
        // creates.
        initViews();
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (type == 2) {
            setTitle(R.string.select_salesman);
        } else if (type == 3) {
            setTitle(R.string.select_customer);
        }
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(searchWatcher);

        listView = (ListView) findViewById(R.id.list_view);
        adapter = new ContactsAdapter(this, null, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            onItemPicked(parent, view, position, id);
        });
    }

    private void onItemPicked(AdapterView parent, View view, int position, long id) {
        // The tag is the uid string that bindView set from the cursor; rows without one are
        // ignored.
        String uid = (String) view.getTag();
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        if (type == 1) {
            // open a chat with the contact
            Intent intent = new Intent(this, MessageActivity.class);
            intent.putExtra("cid", uid);
            intent.putExtra("type", ConversationType.C2C.getCode());
            // Any feed passed into this screen is forwarded into the chat.
            if (feed != null) {
                intent.putExtra("feed", feed);
            }
            startActivity(intent);
        } else if (type == 2) {
            // TYPE_ACTION 0 returns the picked salesman to the caller, as ContactProfileActivity
            // expects; 1 opens the order-type screen; any other value does nothing.
            if (typeAction == 0) {
                Intent intent = new Intent();
                intent.putExtra("uid", Long.valueOf(uid));
                setResult(RESULT_OK, intent);
                finish();
            } else if (typeAction == 1) {
                Intent intent = new Intent(this, UserOrderTypeActivity.class);
                intent.putExtra("ORDER_TYPE_UID", Long.valueOf(uid));
                startActivity(intent);
            }

        } else if (type == 3) {

            Intent intent = new Intent();
            intent.putExtra("customer_uid", Long.valueOf(uid));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent(this, ContactProfileActivity.class);
            intent.putExtra("uid", Long.valueOf(uid));
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down in order: the loader, then any pending search message, then the adapter's
        // cursor, which is detached and closed.
        getSupportLoaderManager().destroyLoader(0);
        handler.removeMessages(0);
        Cursor cursor = adapter.swapCursor(null);
        if (cursor != null) {
            cursor.close();
        }
    }

    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // debounce the search while the user is typing
            handler.removeMessages(0);
            // Removing the pending message first means only the last text typed is searched.
            // Typing "abc" quickly, for example, sends one search for "abc" 300 ms after the last
            // key.
            Message message = new Message();
            message.what = 0;
            message.obj = s.toString();
            handler.sendMessageDelayed(message, 300);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Holds the activity weakly, so a delayed search message cannot keep a destroyed activity
     * alive; a cleared reference drops the message.
     */
    private static class ContactsHandler extends Handler {

        private WeakReference<ContactsActivity> activityRef;

        public ContactsHandler(ContactsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactsActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0: {
                    activity.search((String) msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Created with the activity, and used by searchWatcher only when text changes, so it always
     * exists by then.
     */
    private ContactsHandler handler = new ContactsHandler(this);

    private void search(String nameFilter) {
        // Empty text restarts the loader with no arguments, which restores the unfiltered list for
        // the current type.
        if (!TextUtils.isEmpty(nameFilter)) {
            Bundle bundle = new Bundle();
            bundle.putString("search_text", nameFilter);
            getSupportLoaderManager().restartLoader(0, bundle, loaderCallbacks);
        } else {
            getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
        }
    }

    private static class ContactsAdapter extends CursorAdapter {
        public ContactsAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.list_item_contact, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            SimpleDraweeView avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar);
            TextView nameView = (TextView) view.findViewById(R.id.name);
            TextView typeView = (TextView) view.findViewById(R.id.type);

            avatarView.setImageURI(cursor.getString(cursor.getColumnIndex("avatar")));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            // With a name the row reads like "Ann(ann01)"; without one, only the account is shown.
            String account = cursor.getString(cursor.getColumnIndex("account"));
            if (!TextUtils.isEmpty(name)) {
                nameView.setText(String.format("%s(%s)", name, account));
            } else {
                nameView.setText(account);
            }
            // Any role other than 1 is labelled as a customer.
            if (cursor.getInt(cursor.getColumnIndex("role")) == 1) {
                typeView.setText(R.string.salesman);
            } else {
                typeView.setText(R.string.customer);
            }
            view.setTag(cursor.getString(cursor.getColumnIndex("uid")));
        }
    }
}

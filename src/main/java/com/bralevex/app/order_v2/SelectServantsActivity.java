/*
 * Lets the user choose which contacts with role 1 serve one customer and saves that choice to the
 * order API. On create, the customer's current servant uids are fetched. Only when that succeeds
 * is the adapter's checked set seeded, the search box enabled and the local contact loader
 * started, so rows first bind with the right check marks. Typing is debounced through
 * SearchHandler, which restarts the loader with a LIKE filter. Checkbox clicks edit the adapter's
 * set, and the complete action posts that set back and closes on success.
 */
package com.bralevex.app.order_v2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.database.ContactTable;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order_v2.UpdateCustomerServantsBody;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectServantsActivity extends BaseActivity {

    private LoadingDialog progressDialog;
    private ListView listView;
    private ServantAdapter adapter;
    private EditText searchEdit;

    /**
     * Read from the "customer_uid" extra with 0 as default. Loading and saving both do nothing
     * unless it is positive, so with no uid the list stays empty and search stays disabled.
     */
    private long customerUid;

    /**
     * Kept so onDestroy can cancel the fetch; the save call is not stored.
     */
    private retrofit2.Call<BaseResponse<List<Long>>> fetchCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        customerUid = getIntent().getLongExtra("customer_uid", 0);
        initViews();
        loadCustomerServants();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fetchCall != null) {
            fetchCall.cancel();
        }
        // A save still running goes on; its reply then finds the dialog already closed.
        progressDialog.dismiss();
        // Loader id 0 is the only loader used here, shared by initLoader and restartLoader.
        getSupportLoaderManager().destroyLoader(0);
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new ServantAdapter(this, null, true);
        listView.setAdapter(adapter);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        // Stays disabled until the servant fetch succeeds, which keeps typing from starting a
        // search before the checked set and loader exist.
        searchEdit.setEnabled(false);
        searchEdit.addTextChangedListener(textWatcher);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Debounce: run the search only after 300 ms without further typing
            handler.removeMessages(0);
            // The what value 0 is the one SearchHandler acts on, and obj holds a snapshot of the
            // text. Typing "a" then "b" quickly drops the queued "a" message, so only one search
            // for "ab" runs, 300 ms after the last key.
            Message msg = new Message();
            msg.what = 0;
            msg.obj = s.toString();
            handler.sendMessageDelayed(msg, 300);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_complete) {
            saveCustomerServants();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadCustomerServants() {
        if (customerUid > 0) {
            progressDialog.show();
            fetchCall = ApiClient.INSTANCE.getOrderV2Api().fetchCustomerServants(customerUid);
            fetchCall.enqueue(new retrofit2.Callback<BaseResponse<List<Long>>>() {
                @Override
                public void onResponse(retrofit2.Call<BaseResponse<List<Long>>> call, retrofit2.Response<BaseResponse<List<Long>>> response) {
                    progressDialog.dismiss();
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                        // The checked set must be filled before the loader is started on the next
                        // line, because bindView reads it to set each checkbox.
                        adapter.setCheckedServants(response.body().value);
                        searchEdit.setEnabled(true);
                        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
                    } else {
                        Logger.common(LogFormatter.responseToString(response));
                        Toast.makeText(SelectServantsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();;
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<BaseResponse<List<Long>>> call, Throwable t) {
                    // onDestroy's cancel arrives here. Returning early skips the dialog and toast
                    // for an activity that is already gone.
                    if (call.isCanceled()) {
                        return;
                    }
                    progressDialog.dismiss();
                    Logger.common(LogFormatter.stackTraceToString(t));
                    Toast.makeText(SelectServantsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();;
                }
            });
        }
    }

    private void saveCustomerServants() {
        if (customerUid > 0) {
            progressDialog.show();
            UpdateCustomerServantsBody body = new UpdateCustomerServantsBody();
            body.customerUid = customerUid;
            // getCheckedServants returns a copy of the set, in no particular order.
            body.servantsUid = adapter.getCheckedServants();
            ApiClient.INSTANCE.getOrderV2Api().updateCustomerServants(body).enqueue(new retrofit2.Callback<BaseResponse>() {
                @Override
                public void onResponse(retrofit2.Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
                    progressDialog.dismiss();
                    // HTTP errors and empty bodies show a generic network message, while a parsed
                    // reply that reports failure shows the server's own msg text.
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().isSuccessful()) {
                            Toast.makeText(SelectServantsActivity.this, R.string.select_servants_succeeded, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Logger.common(LogFormatter.responseToString(response));
                            Toast.makeText(SelectServantsActivity.this, response.body().msg, Toast.LENGTH_SHORT).show();;
                        }
                    } else {
                        Logger.common(LogFormatter.responseToString(response));
                        Toast.makeText(SelectServantsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();;
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                    progressDialog.dismiss();
                    Logger.common(LogFormatter.stackTraceToString(t));
                    Toast.makeText(SelectServantsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();;
                }
            });
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The selection always keeps role=1. With search text, the same pattern is bound twice
            // so it matches either name or account; for example "an" binds "%an%" to both
            // placeholders. The text goes in as bound arguments, never into the SQL string.
            String[] where = null;
            String whereClause = "";
            String text = null;
            if (args != null && args.containsKey("search_text")) {
                text = args.getString("search_text");
            }
            if (TextUtils.isEmpty(text)) {
                whereClause += "role=1";
            } else {
                where = new String[]{"%" +text + "%", "%" + text +"%"};
                whereClause += "role=1 and (name like ? or account like ?)";
            }
            return new android.support.v4.content.CursorLoader(SelectServantsActivity.this, ContactTable.CONTACT_URI, null,
                    whereClause,
                    where,
                    "role ASC");
        }

        @Override
        public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
            // swapCursor hands back the previous cursor without closing it, so it is closed here
            // to release it.
            Cursor c = adapter.swapCursor(data);
            if (c != null) {
                c.close();
            }
        }

        @Override
        public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {

        }
    };

    private static class ServantAdapter extends android.support.v4.widget.CursorAdapter {

        /**
         * The single record of which uids are checked. List rows are recycled, so check state
         * cannot live in the views.
         */
        private Set<Long> checkedUids = new HashSet<>();

        public ServantAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The click listener is attached once per inflated view. It finds its uid from the tag
            // that bindView sets, so a recycled row reports the contact it currently shows.
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_order_user_relation, null);
            view.findViewById(R.id.check_box).setOnClickListener(this::onCheckChanged);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            SimpleDraweeView avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar);
            TextView nameView = (TextView) view.findViewById(R.id.name);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
            avatarView.setImageURI(cursor.getString(cursor.getColumnIndex("avatar")));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String account = cursor.getString(cursor.getColumnIndex("account"));
            // A non-empty name shows as "name(account)", for example "Ann(ann01)"; otherwise only
            // the account is shown.
            if (!TextUtils.isEmpty(name)) {
                nameView.setText(String.format("%s(%s)", name, account));
            } else {
                nameView.setText(account);
            }
            // The uid is kept as a string tag on both the row and the checkbox and parsed with
            // Long.valueOf for set lookups; a non-numeric uid would throw NumberFormatException.
            String uid = cursor.getString(cursor.getColumnIndex("uid"));
            view.setTag(uid);
            checkBox.setTag(uid);
            // Check state is re-applied on every bind, so a recycled checkbox never carries over
            // another contact's state.
            checkBox.setChecked(checkedUids.contains(Long.valueOf(uid)));
        }

        public void setCheckedServants(List<Long> uids) {
            // Replaces the set rather than merging, so only the server's list counts as checked.
            checkedUids.clear();
            checkedUids.addAll(uids);
        }

        public List<Long> getCheckedServants() {
            return new ArrayList<>(checkedUids);
        }

        private void onCheckChanged(View v) {
            String uid = (String) v.getTag();
            // By the time the click listener runs, the checkbox has already toggled, so isChecked
            // gives the new state.
            if (((CheckBox) v).isChecked()) {
                checkedUids.add(Long.valueOf(uid));
            } else {
                checkedUids.remove(Long.valueOf(uid));
            }
        }

    }


    private void search(String text) {
        // Empty text passes null args, and onCreateLoader then falls back to the plain role=1
        // query, showing all servants again.
        if (!TextUtils.isEmpty(text)) {
            Bundle bundle = new Bundle();
            bundle.putString("search_text", text);
            getSupportLoaderManager().restartLoader(0, bundle, loaderCallbacks);
        } else {
            getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
        }
    }


    /**
     * Holds the activity weakly so queued search messages do not keep it alive; a message that
     * arrives after the activity has been collected is dropped.
     */
    private static class SearchHandler extends Handler {

        private WeakReference<SelectServantsActivity> activityRef;

        public SearchHandler(SelectServantsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SelectServantsActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.what == 0) {
                    activity.search((String) msg.obj);
                }
            }
        }
    }

    /**
     * The watcher only reaches this field when text changes, which happens after construction, so
     * it never sees the field before it is set.
     */
    private SearchHandler handler = new SearchHandler(this);

}

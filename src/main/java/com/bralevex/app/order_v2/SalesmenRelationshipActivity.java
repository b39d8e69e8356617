/*
 * Lets the user pick salesmen, meaning local contacts with role 1, in two modes set by the type
 * extra. In mode 0 the list only navigates: tapping a row reopens this screen in mode 1 with that
 * row's uid as the superior. In mode 1 the superior is left out of the list, each row shows a
 * check box, the current inferiors are fetched to pre-check the boxes, and the Complete action
 * sends the superior with the checked uids and closes the screen on success. Search input is
 * debounced through a Handler and restarts the cursor loader with a name or account filter.
 */
package com.bralevex.app.order_v2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SalesmenRelationshipActivity extends BaseActivity {

    private EditText searchEdit;
    private ListView listView;

    private SalesmenAdapter adapter;
    /**
     * 0 means choose a superior and 1 means choose inferiors; it is set from the type extra, which
     * defaults to 0.
     */
    private int relationType;
    /**
     * Kept as the uid string from the intent; it is parsed with Long.valueOf before each request,
     * so in mode 1 it must be a numeric string.
     */
    private String superiorUid;
    private LoadingDialog progressDialog;

    /**
     * Debounces typing: each change cancels any pending search and schedules a new one 300 ms
     * later. Typing "a" then "b" within 300 ms runs a single search for "ab".
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            searchHandler.removeMessages(0);
            Message msg = new Message();
            msg.what = 0;
            msg.obj = s.toString();
            searchHandler.sendMessageDelayed(msg, 300);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // args is null for the first load and for an empty search; both give the unfiltered
            // query.
            String[] selectionArgs = null;
            String searchText = null;
            if (args != null && args.containsKey("search_text")) {
                searchText = args.getString("search_text");
            }

            String selection = null;
            if (!TextUtils.isEmpty(searchText)) {
                // The same wildcard pattern is bound to both placeholders, so "li" becomes "%li%"
                // and matches rows whose name or account contains "li".
                selectionArgs = new String[] {
                        '%' + searchText + '%',
                        '%' + searchText + '%'
                };
                selection = "role=1 and (name like ? or account like ?)";
            } else {
                selection = "role=1";
            }

            if (relationType == 1) {
                // In mode 1 the superior's own row is excluded, so it cannot be checked as its own
                // inferior.
                selection += " and uid!=" + superiorUid;
            }

            return new CursorLoader(SalesmenRelationshipActivity.this, ContactTable.CONTACT_URI,
                    null, selection, selectionArgs, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor returns the previous cursor without closing it, so it is closed here on
            // each new load.
            Cursor oldCursor = adapter.swapCursor(data);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Holds the activity only weakly, and onDestroy clears any pending search message.
     */
    private SearchHandler searchHandler = new SearchHandler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        relationType = getIntent().getIntExtra("type", 0);
        setTitle(relationType == 0 ? R.string.select_superior : R.string.select_inferior);

        superiorUid = getIntent().getStringExtra("superior_uid");
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(searchWatcher);
        listView = (ListView) findViewById(R.id.list_view);
        // Starts with no cursor; the loader supplies one in onLoadFinished.
        adapter = new SalesmenAdapter(this, null, true, relationType);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));

        // Null args give the unfiltered role=1 list.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        // Only mode 1 needs the existing inferiors, to pre-check their boxes.
        if (relationType == 1) {
            loadInferiorUids();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the loader and any pending search before the cursor still held by the adapter is
        // closed.
        getSupportLoaderManager().destroyLoader(0);
        searchHandler.removeMessages(0);

        Cursor oldCursor = adapter.swapCursor(null);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Complete action exists only in mode 1, the only mode that calls submit.
        if (relationType == 1) {
            getMenuInflater().inflate(R.menu.menu_complete, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_complete:
                submit();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from SearchHandler. Clearing the text restarts the loader with null args, which
     * brings back the full list.
     */
    private void search(String text) {
        if(!TextUtils.isEmpty(text)) {
            Bundle args = new Bundle();
            args.putString("search_text", text);
            getSupportLoaderManager().restartLoader(0, args, loaderCallbacks);
        } else {
            getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
        }
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // bindView tags each row with its uid string.
        String uid = (String) view.getTag();
        // In mode 1 a row tap does nothing; selection goes through the check box instead.
        if (relationType == 0) {
            Intent intent = new Intent(this, SalesmenRelationshipActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("superior_uid", uid);
            startActivity(intent);
        }
    }

    private void loadInferiorUids() {
        progressDialog.show();
        ApiClient.INSTANCE.getOrderV2Api().getInferiorUids(Long.valueOf(superiorUid))
                .enqueue(new retrofit2.Callback<BaseResponse<List<Long>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<BaseResponse<List<Long>>> call, retrofit2.Response<BaseResponse<List<Long>>> response) {
                        progressDialog.dismiss();
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                            List<Long> uids = response.body().value;
                            // Replaces the whole local selection with the server's list and
                            // rebinds the visible rows.
                            adapter.setSelectedUids(uids);
                        } else {
                            Logger.common(LogFormatter.responseToString(response));
                            Toast.makeText(SalesmenRelationshipActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<BaseResponse<List<Long>>> call, Throwable t) {
                        progressDialog.dismiss();
                        Logger.common(LogFormatter.stackTraceToString(t));
                        Toast.makeText(SalesmenRelationshipActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sends a snapshot of the checked uids. On success the screen closes; on failure it stays open
     * with the checks kept, so the user can retry.
     */
    private void submit() {
        OrderUserRelation relation = new OrderUserRelation();
        relation.superiorUid = Long.valueOf(superiorUid);
        relation.inferiorUids = adapter.getSelectedUids();

        progressDialog.show();
        ApiClient.INSTANCE.getOrderV2Api().submitRelation(relation).enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
                progressDialog.dismiss();
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    finish();
                } else {
                    Logger.common(LogFormatter.responseToString(response));
                    Toast.makeText(SalesmenRelationshipActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                progressDialog.dismiss();
                Logger.common(LogFormatter.stackTraceToString(t));
                Toast.makeText(SalesmenRelationshipActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static class SalesmenAdapter extends CursorAdapter {

        /**
         * The checked state lives here and not in the row views, because rows are recycled;
         * bindView restores each box from this set.
         */
        private Set<Long> selectedUids = new HashSet<>();
        private int relationType;

        public SalesmenAdapter(Context context, Cursor c, boolean autoRequery, int relationType) {
            super(context, c, autoRequery);
            this.relationType = relationType;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The click listener is attached once per inflated row. It reads the uid from the
            // box's tag when clicked, so it stays correct after bindView retags a recycled row.
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_order_user_relation, null);
            View checkBoxView = view.findViewById(R.id.check_box);
            checkBoxView.setOnClickListener(v -> toggleCheck(v));
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            SimpleDraweeView avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar);
            TextView nameView = (TextView) view.findViewById(R.id.name);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);

            String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            avatarView.setImageURI(avatar);

            String name = cursor.getString(cursor.getColumnIndex("name"));
            String account = cursor.getString(cursor.getColumnIndex("account"));

            if (!TextUtils.isEmpty(name)) {
                nameView.setText(name);
            } else {
                nameView.setText(account);
            }

            String uid = cursor.getString(cursor.getColumnIndex("uid"));
            view.setTag(uid);
            checkBox.setTag(uid);
            if (relationType == 0) {
                // Mode 0 hides the box, so rows there only navigate.
                checkBox.setVisibility(View.GONE);
            } else {
                // The uid string is parsed to a Long to match the set's element type.
                checkBox.setChecked(selectedUids.contains(Long.valueOf(uid)));
            }
        }

        public void setSelectedUids(List<Long> uids) {
            selectedUids.clear();
            selectedUids.addAll(uids);

            // Rebinds the visible rows so their boxes reflect the new set.
            notifyDataSetChanged();
        }

        public List<Long> getSelectedUids() {
            // Returns a copy, so later toggles do not change a list that has already been handed
            // to a request.
            return new ArrayList<>(selectedUids);
        }

        private void toggleCheck(View view) {
            String uid = (String) view.getTag();
            CheckBox checkBox = (CheckBox) view;
            // A CheckBox toggles before its click listener runs, so isChecked is already the new
            // state here.
            if (checkBox.isChecked()) {
                selectedUids.add(Long.valueOf(uid));
            } else {
                selectedUids.remove(Long.valueOf(uid));
            }
        }
    }

    /**
     * Runs a debounced search on the main looper. It holds the activity through a WeakReference
     * and drops the message once the activity has been collected; it handles only what 0.
     */
    private static class SearchHandler extends Handler {

        private WeakReference<SalesmenRelationshipActivity> activity;

        public SearchHandler(SalesmenRelationshipActivity activity) {
            this.activity = new WeakReference<SalesmenRelationshipActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SalesmenRelationshipActivity activity = this.activity.get();
            if (activity != null && msg.what == 0) {
                activity.search((String) msg.obj);
            }
        }
    }
}

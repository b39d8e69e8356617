/*
 * Offers a text search screen with a list of earlier queries, and sends each query to a remote
 * search API in one of two modes chosen by the optional "items" extra. Without that extra the
 * query searches everything and opens SearchResultActivity with the results. With it, the search
 * is limited to the fids of the given feeds and the results go back to the caller through
 * setResult. History rows of type 0 live in a content provider: a CursorLoader reads them newest
 * first for the list, while inserts, time refreshes and deletes run on a background executor. The
 * advanced search button opens AdvancedTextSearchActivity with request code 0, and its OK result
 * closes this screen too.
 */
package com.bralevex.app.search;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.database.SearchHistoryTable;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.webservice.search.RangeSearchBody;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextSearchActivity extends BaseActivity {
    /**
     * Footer row shown under the history list only when the list has rows; onHistoryItemClick
     * tells it apart from history rows by comparing the view reference.
     */
    private TextView clearHistoryView;

    private EditText searchEdit;
    private ListView listView;
    private SearchHistoryAdapter historyAdapter;

    private LoadingDialog loadingDialog;

    /**
     * Feeds passed in by the caller. Null selects the global search; non-null restricts the search
     * to these feeds' fids and supplies the scores copied onto the results.
     */
    private ArrayList<Feed> items;

    /**
     * Loader id 0 is the only id handled; any other id gets a null loader.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == 0) {
                // Reads history rows of type 0 ordered by search_time descending, so the latest or
                // most recently refreshed query shows first.
                return new CursorLoader(TextSearchActivity.this,
                        SearchHistoryTable.uri,
                        null, "type=0",
                        null, "search_time DESC");
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Each reload calls this method, so the footer is removed before it is added again;
            // repeated reloads therefore leave a single footer. An empty result removes it
            // altogether.
            if (cursor.getCount() > 0) {
                listView.removeFooterView(clearHistoryView);
                listView.addFooterView(clearHistoryView);
            } else {
                listView.removeFooterView(clearHistoryView);
            }
            historyAdapter.changeCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference to the cursor the loader is releasing.
            historyAdapter.changeCursor(null);
        }
    };

    /**
     * Threads for the history writes, so content provider calls stay off the main thread.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_search);
        readExtras();
        initViews();
        // Starts the history loader only after initViews, because onLoadFinished uses listView,
        // historyAdapter and clearHistoryView, which initViews creates.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the advanced search started in openAdvancedSearch; a cancel or any
        // other code leaves this screen open. In global mode only OK is reported. In restricted
        // mode the advanced screen's intent is passed through to the caller unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (items == null) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_OK, data);
            }
            finish();
        }
    }

    private void readExtras() {
        // Stays null when the launching intent has no "items" extra, which is how global mode is
        // chosen.
        items = getIntent().getParcelableArrayListExtra("items");
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Applies the same inset to the start and end of the toolbar that holds the custom search
        // bar layout.
        int contentInset = getResources().getDimensionPixelSize(R.dimen.search_bar_content_inset);
        toolbar.setContentInsetsRelative(contentInset, contentInset);
        setSupportActionBar(toolbar);
        getSupportActionBar().setCustomView(R.layout.layout_text_search_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.searching));

        searchEdit = toolbar.findViewById(R.id.search_edit);
        searchEdit.requestFocus();
        // The keyboard's search action runs the same path as the search button; other editor
        // actions return false so their default handling still applies.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onSearchClicked(v);
                return true;
            }
            return false;
        });

        // Posted with a 200 ms delay rather than called directly, so the keyboard request runs
        // after onCreate has finished and the edit text holds focus.
        searchEdit.postDelayed(this::showSoftKeyboard, 200);

        listView = findViewById(R.id.list_view);
        // The adapter starts without a cursor; the loader supplies one in onLoadFinished.
        historyAdapter = new SearchHistoryAdapter(this, null, 2);
        listView.setAdapter(historyAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onHistoryItemClick(parent, view, position, id));

        // Inflated with no parent because it is attached later as a list footer; it reuses the
        // history row layout so it matches the rows.
        clearHistoryView = (TextView) LayoutInflater.from(this).inflate(R.layout.list_item_text_search_history, null);
        clearHistoryView.setText(R.string.clear_history);
        clearHistoryView.setGravity(Gravity.CENTER);

        FloatingActionButton advancedSearchBtn = findViewById(R.id.advanced_search_btn);
        advancedSearchBtn.setOnClickListener(this::openAdvancedSearch);
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, 0);
    }

    private void onHistoryItemClick(AdapterView parent, View view, int position, long id) {
        // A footer click clears the history. Any other row is cast to a TextView whose text is the
        // stored query; that query is run again and its time is bumped so it moves to the top.
        if (view == clearHistoryView) {
            clearHistory();
        } else {
            String histories = ((TextView) view).getText().toString();
            refreshSearchRecord(histories);
            if (items == null) {
                searchByText(histories);
            } else {
                searchWithinItems(histories);
            }
        }
    }

    private void openAdvancedSearch(View v) {
        Intent intent = new Intent(this, AdvancedTextSearchActivity.class);
        // Passes the feed list on so the advanced search runs in the same restricted mode.
        if (items != null) {
            intent.putExtra("items", items);
        }
        startActivityForResult(intent, 0);
    }

    public void onBackClicked(View v) {
        finish();
    }

    public void onSearchClicked(View v) {
        String searchText = searchEdit.getText().toString();
        // Empty input does nothing: the keyboard stays open, no history row is written and no
        // request is sent.
        if (TextUtils.isEmpty(searchText)) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard before the loading dialog appears.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Each non-empty query is inserted as a new type 0 history row before the search starts,
        // whether or not the search later succeeds.
        recordSearch(searchText);
        if (items == null) {
            searchByText(searchText);
        } else {
            searchWithinItems(searchText);
        }
    }

    private void recordSearch(String searchText) {
        executor.execute(() -> insertSearchRecord(searchText));
    }

    /**
     * Runs on an executor thread. search_time holds epoch milliseconds, the column the loader
     * sorts on.
     */
    private void insertSearchRecord(String searchText) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("search_string", searchText);
        contentValues.put("search_time", System.currentTimeMillis());
        contentValues.put("type", 0);
        getContentResolver().insert(
                SearchHistoryTable.uri,
                contentValues);
    }

    private void refreshSearchRecord(String histories) {
        executor.execute(() -> updateSearchTime(histories));
    }

    /**
     * Matches on search_string alone, so every row with exactly this text gets the current time.
     */
    private void updateSearchTime(String searchText) {
        String[] selectionArgs = {searchText};
        ContentValues values = new ContentValues();
        values.put("search_time", System.currentTimeMillis());
        getContentResolver().update(
                SearchHistoryTable.uri,
                values,
                "search_string=?",
                selectionArgs);
    }

    private void clearHistory() {
        executor.execute(this::deleteHistoryRecords);
    }

    /**
     * Deletes only type 0 rows, the same set the loader shows.
     */
    private void deleteHistoryRecords() {
        getContentResolver().delete(
                SearchHistoryTable.uri,
                "type=0", null);
    }

    private void searchByText(String text) {
        // Shown before the request and dismissed first in both callbacks, so every outcome ends
        // with the dialog closed.
        loadingDialog.show();
        ApiClient.INSTANCE.getSearchApi()
                .searchByText(text)
                .enqueue(new Callback<BaseResponse<List<Feed>>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<List<Feed>>> call,
                                           Response<BaseResponse<List<Feed>>> response) {
                        loadingDialog.dismiss();
                        // Three kinds of failure are handled alike: an HTTP error status, an empty
                        // body, or a body whose own success flag is false. Each shows a toast,
                        // logs the response and keeps this screen open for another try.
                        if (!response.isSuccessful() ||
                                response.body() == null ||
                                !response.body().isSuccessful()) {
                            Toast.makeText(TextSearchActivity.this,
                                    R.string.search_failed, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                            return;
                        }

                        // The cast requires the deserialized list to be an ArrayList, the type
                        // putParcelableArrayListExtra takes.
                        ArrayList<Feed> list = (ArrayList<Feed>) response.body().value;
                        Intent intent = new Intent(TextSearchActivity.this, SearchResultActivity.class);
                        intent.putParcelableArrayListExtra("search_result", list);
                        startActivity(intent);
                        // Reports OK with no data and closes once the results screen has been
                        // started.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<List<Feed>>> call, Throwable t) {
                        loadingDialog.dismiss();
                        Toast.makeText(TextSearchActivity.this,
                                R.string.search_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    private void searchWithinItems(String text) {
        loadingDialog.show();
        // The request body carries only the fids of the passed feeds; the text is sent as a
        // separate argument.
        RangeSearchBody body = new RangeSearchBody();
        body.items = new ArrayList<>();
        for (Feed feed : items) {
            body.items.add(feed.fid);
        }
        ApiClient.INSTANCE.getSearchApi()
                .searchInRange(text, body)
                .enqueue(new Callback<BaseResponse<List<Feed>>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<List<Feed>>> call,
                                           Response<BaseResponse<List<Feed>>> response) {
                        loadingDialog.dismiss();
                        if (!response.isSuccessful() ||
                                response.body() == null ||
                                !response.body().isSuccessful()) {
                            Toast.makeText(TextSearchActivity.this,
                                    R.string.search_failed, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                            return;
                        }

                        ArrayList<Feed> list = (ArrayList<Feed>) response.body().value;
                        // Copies each result's score from the passed feed with the same fid,
                        // scanning items once per result. For example, if the results have fids 5
                        // and 9 and items holds fid 5 with score 3, fid 5 gets score 3 and fid 9
                        // keeps the score it arrived with.
                        for (Feed feed : list) {
                            for (Feed copy : items) {
                                if (feed.fid == copy.fid) {
                                    feed.score = copy.score;
                                    break;
                                }
                            }
                        }
                        // Unlike global mode, the results go back to the caller under
                        // "search_result" instead of to a new screen.
                        Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("search_result", list);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<List<Feed>>> call, Throwable t) {
                        loadingDialog.dismiss();
                        Toast.makeText(TextSearchActivity.this,
                                R.string.search_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }
}

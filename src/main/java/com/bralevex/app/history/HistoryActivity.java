/*
 * Shows the feeds the user has viewed as a two-column grid, newest first. A CursorLoader queries
 * the history table URI, and each finished load hands its cursor to HistoryAdapter, which closes
 * the cursor it replaces; onDestroy closes the last one. Tapping a feed image opens
 * FeedDetailActivity for that feed id.
 */
package com.bralevex.app.history;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.bralevex.app.R;
import com.bralevex.app.database.HistoryTable2;
import com.bralevex.app.homepage.FeedDetailActivity;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.GridSpacingItemDecoration;

public class HistoryActivity extends BaseActivity implements HistoryAdapter.OnFeedClickListener {
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    /**
     * Started with loader id 0 from onCreate; the query takes all columns and rows, ordered by
     * access_time descending so the latest visit comes first.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(HistoryActivity.this,
                    HistoryTable2.uri,
                    null,
                    null,
                    null,
                    "access_time DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            adapter.setCursor(data);
        }

        // Nothing is released here; the adapter closes its cursor when it is replaced or in
        // onDestroy.
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.feed_history_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        int hMargin = getResources().getDimensionPixelSize(R.dimen.list_item_vertical_margin);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Worked example: a 1080 px wide screen with a 24 px margin gives (1080 - 72) / 2 = 504.
        int spacing = (width - hMargin * 3) / 2;
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacing));
        adapter = new HistoryAdapter(this);
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);

        // Must run after the adapter is attached, since onLoadFinished passes the cursor straight
        // to it.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.closeCursor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFeedClick(Feed feed) {
        Intent intent = new Intent(this, FeedDetailActivity.class);
        intent.putExtra("fid", feed.fid);
        startActivity(intent);
    }
}

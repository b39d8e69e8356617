/*
 * Shows the user's favorite feeds in a two-column grid, where a card can be opened or removed from
 * favorites. loadFeeds fetches the favorites and hands them to FeedListAdapter. It shows a
 * progress dialog on first open and runs quietly after a removal or on return from the detail
 * screen. Removing a favorite calls the feed API, then reloads the list and posts a
 * FavoriteChangedEvent carrying the feed id and false on the default bus.
 */
package com.bralevex.app.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.homepage.FavoriteChangedEvent;
import com.bralevex.app.homepage.FeedDetailActivity;
import com.bralevex.app.homepage.FeedListAdapter;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.GridSpacingItemDecoration;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class FavoriteActivity extends BaseActivity implements FeedListAdapter.OnItemClickListener, FeedListAdapter.OnFavoriteClickListener {
    private RecyclerView recyclerView;
    private FeedListAdapter feedAdapter;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        initViews();
        loadFeeds(true);
    }

    private void initViews() {
        // Show the up button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        recyclerView = (RecyclerView) findViewById(R.id.grid_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int margin = getResources().getDimensionPixelSize(R.dimen.list_item_vertical_margin);
        // The value passed is the screen width minus three margins, halved; with a width of 1080
        // px and a margin of 30 px that is (1080 - 90) / 2 = 495.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, (dm.widthPixels - 3 * margin) / 2));
        feedAdapter = new FeedListAdapter(this, 1);
        // The casts select which listener interface each setter receives, and this activity
        // implements both.
        feedAdapter.setItemClickListener((FeedListAdapter.OnItemClickListener) this);
        feedAdapter.setFavoriteClickListener((FeedListAdapter.OnFavoriteClickListener) this);
        recyclerView.setAdapter(feedAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores the request and result codes, so every return from the detail screen quietly
        // refreshes the grid.
        loadFeeds(false);
    }

    @Override
    public void onItemClick(Feed feed) {
        Intent intent = new Intent(this, FeedDetailActivity.class);
        intent.putExtra("fid", feed.fid);
        // The detail screen gets the feed's fid; the result only triggers the reload in
        // onActivityResult.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onFavoriteClick(final Feed feed) {
        // No dialog is shown while a removal is in flight.
        ApiClient.INSTANCE.getFeedApi().removeFavorite(feed.fid).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse baseResponse = response.body();
                    if (baseResponse != null && baseResponse.isSuccessful()) {
                        // The list is fetched again rather than changed locally, then the event
                        // tells bus subscribers that this fid is no longer a favorite.
                        loadFeeds(false);
                        BusType.DEFAULT.getBus().post(new FavoriteChangedEvent(feed.fid, false));
                    } else {
                        Toast.makeText(FavoriteActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Toast.makeText(FavoriteActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // On failure the grid is not reloaded and no event is posted.
                Toast.makeText(FavoriteActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void loadFeeds(final boolean showProgress) {
        // The final flag is captured by the callback, so the dialog is dismissed only if it was
        // shown here.
        if (showProgress) loadingDialog.show();
        ApiClient.INSTANCE.getFeedApi().getFavorites().enqueue(new Callback<BaseResponse<List<Feed>>>() {
            @Override
            public void onResponse(Call<BaseResponse<List<Feed>>> call, Response<BaseResponse<List<Feed>>> response) {
                if (showProgress) loadingDialog.dismiss();
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    // Replaces the adapter's feeds with the server's current favorites.
                    feedAdapter.setFeeds(response.body().value);
                } else {
                    // A failed load only logs, and the grid keeps its previous contents.
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<List<Feed>>> call, Throwable t) {
                if (showProgress) loadingDialog.dismiss();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }
}

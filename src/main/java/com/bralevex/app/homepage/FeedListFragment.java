/*
 * Shows one category of feeds in a two-column grid, with swipe-to-refresh at the top and automatic
 * loading of older items when scrolling stops on the last one. The first page loads after a short
 * delay behind a loading indicator. Swipe-to-refresh is enabled only when that first load answers,
 * and from then on setLoading drives the swipe spinner, which load-more moves down to the bottom
 * of the grid. Every load goes through loadFeeds, which takes its cursor from the adapter's first
 * or last create time. Favorite and error changes arrive as bus events, so the fragment stays
 * registered from onCreate until onDestroy.
 */
package com.bralevex.app.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.webservice.feed.FeedResponseValue;
import com.bralevex.app.widget.GridSpacingItemDecoration;
import com.wang.avi.AVLoadingIndicatorView;

import retrofit2.Response;

public class FeedListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, FeedListAdapter.OnItemClickListener, FeedListAdapter.OnFavoriteClickListener {

    /**
     * Read from the "category" argument in onCreate, -1 when absent, and sent with every feed
     * request.
     */
    private int category;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private FeedListAdapter adapter;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Holds only the latest feed request, so that onDestroy can cancel it.
     */
    private retrofit2.Call<BaseResponse<FeedResponseValue>> request;
    /**
     * Default spinner offsets, captured in onCreateView and restored by setLoading after a
     * load-more has moved the spinner.
     */
    private int progressStartOffset;
    private int progressEndOffset;
    /**
     * True until the first feed response or failure; while it is set, setLoading leaves the swipe
     * spinner alone because the loading indicator is showing.
     */
    private boolean firstLoad = true;
    /**
     * Set when a load-more starts and cleared once it ends, so the scroll listener does not start
     * a second one in the meantime.
     */
    private boolean loadingMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        category = getArguments().getInt("category", -1);
        BusType.DEFAULT.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_list, null);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(
                R.color.colorPrimary,
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
        refreshLayout.setOnRefreshListener(this);
        // Swipe-to-refresh stays off until the first load finishes; setLoading then turns it on.
        refreshLayout.setEnabled(false);
        progressStartOffset = refreshLayout.getProgressViewStartOffset();
        progressEndOffset = refreshLayout.getProgressViewEndOffset();

        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        loadingIndicator.show();

        recyclerView = (RecyclerView) view.findViewById(R.id.grid_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.list_item_vertical_margin);
        // The second argument is worked out from the screen width minus three margins, split over
        // two columns, e.g. (1080 − 3 × 24) / 2 = 504 px.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, (screenWidth - margin * 3) / 2));
        recyclerView.addOnScrollListener(scrollListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Style 1 makes every item use list_item_style_2, and the top padding, which equals the
        // search bar size, goes only to positions 0 and 1.
        adapter = new FeedListAdapter(getContext(), 1);
        adapter.setTopPadding(getResources().getDimensionPixelSize(R.dimen.search_bar_size));
        adapter.setItemClickListener(this);
        adapter.setFavoriteClickListener(this);
        recyclerView.setAdapter(adapter);

        // The first load waits one loading-animation interval; loadInitialPage replaces the list
        // instead of merging into it.
        loadingIndicator.postDelayed(() -> loadInitialPage(), getResources().getInteger(R.integer.loading_animation_interval));
    }

    private void loadInitialPage() {
        loadFeeds(true, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (request != null) {
            request.cancel();
        }
        request = null;

        BusType.DEFAULT.getBus().unregister(this);
    }

    /**
     * A pull asks for items newer than the current first create time and merges them into the
     * list.
     */
    @Override
    public void onRefresh() {
        loadFeeds(true, true);
    }

    @Override
    public void onItemClick(Feed feed) {
        Intent intent = new Intent(getContext(), FeedDetailActivity.class);
        intent.putExtra("fid", feed.fid);
        startActivity(intent);
    }

    @Override
    public void onFavoriteClick(Feed feed) {
        // The current flag picks remove or add; the flag itself changes only when the resulting
        // FavoriteChangedEvent reaches onFavoriteChanged, so the grid updates only after the
        // server accepts.
        retrofit2.Call<BaseResponse> favoriteRequest;
        if (feed.favorited) {
            favoriteRequest = ApiClient.INSTANCE.getFeedApi().removeFavorite(feed.fid);
        } else {
            favoriteRequest = ApiClient.INSTANCE.getFeedApi().addFavorite(feed.fid);
        }
        favoriteRequest.enqueue(new retrofit2.Callback<BaseResponse>(){
            @Override
            public void onResponse(retrofit2.Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse body = response.body();
                    if (body != null && body.isSuccessful()) {
                        BusType.DEFAULT.getBus().post(new FavoriteChangedEvent(feed.fid, !feed.favorited));
                    } else {
                        // The callback can arrive after the fragment has lost its context; the
                        // toast is then skipped, but the error is still logged.
                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT)
                                .show();
                    }
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT)
                            .show();
                }
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    @com.squareup.otto.Subscribe
    public void onFavoriteChanged(FavoriteChangedEvent event) {
        // Events for feeds that are not in this list are ignored; the stored object is changed in
        // place and the whole grid is redrawn.
        Feed feed = adapter.findFeed(event.feedId);
        if (feed != null) {
            feed.favorited = event.favorited;
            adapter.notifyDataSetChanged();
        }
    }

    @com.squareup.otto.Subscribe
    public void onErrorStatusChange(ErrorStatusChangedEvent event) {
        Feed feed = adapter.findFeed(event.feedId);
        if (feed != null) {
            feed.hasError = event.hasError;
            adapter.notifyDataSetChanged();
        }
    }

    private void loadFeeds(boolean loadNewest, boolean setLoadingState) {
        // On the first load this shows no swipe spinner, since the loading indicator is already on
        // screen.
        setLoading(true);

        // Newer items are requested from the first create time and older ones from the last; both
        // are 0 when the list is empty.
        if (loadNewest) {
            request = ApiClient.INSTANCE.getFeedApi().refreshFeeds(category, adapter.getFirstCreateTime());
        } else {
            request = ApiClient.INSTANCE.getFeedApi().loadMoreFeeds(category, adapter.getLastCreateTime());
        }
        request.enqueue(new retrofit2.Callback<BaseResponse<FeedResponseValue>>(){
            @Override
            public void onResponse(retrofit2.Call<BaseResponse<FeedResponseValue>> call, Response<BaseResponse<FeedResponseValue>> response) {
                // Both outcomes hide the indicator and end loading, which on the first answer also
                // enables swipe-to-refresh.
                loadingIndicator.hide();
                setLoading(false);
                if (response.isSuccessful()) {
                    BaseResponse<FeedResponseValue> body = response.body();
                    if (body != null && body.isSuccessful() && body.value != null) {
                        // Refresh and load-more both pass true and merge into the list; only the
                        // initial load passes false and replaces it.
                        if (setLoadingState) {
                            adapter.appendFeeds(body.value.pList);
                            if (!loadNewest) {
                                // After a load-more the grid is nudged by a fixed distance, and
                                // loadingMore is cleared only a second later, so that scroll does
                                // not set off another load at once.
                                recyclerView.smoothScrollBy(0, getResources().getDimensionPixelSize(R.dimen.load_completion_move_distance));
                                recyclerView.postDelayed(() -> resetLoadingMore(), 1000);
                            }
                        } else {
                            adapter.setFeeds(body.value.pList);
                        }
                    } else {
                        // A rejected load-more clears loadingMore straight away, so scrolling to
                        // the end again can retry it.
                        if (!loadNewest) {
                            resetLoadingMore();
                        }
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    if (!loadNewest) {
                        resetLoadingMore();
                    }
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            private void resetLoadingMore() {
                loadingMore = false;
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse<FeedResponseValue>> call, Throwable t) {
                loadingIndicator.hide();
                setLoading(false);
                if (!loadNewest) {
                    resetLoadingMore();
                }
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    // Loads the next page once the list comes to rest on its last item
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // No load-more starts while a pull refresh is running.
                if (refreshLayout.isRefreshing()) {
                    return;
                }

                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // findLastVisibleItemPosition returns -1 when nothing is laid out, which equals 0
                // − 1 for an empty list, so that case also starts a load.
                if (!loadingMore && layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    loadingMore = true;
                    // Places the spinner near the bottom: with a 1600 px tall grid and a default
                    // end offset of 120 px, it stops at 1480 px.
                    int endOffset = FeedListFragment.this.recyclerView.getHeight() - progressEndOffset;
                    refreshLayout.setProgressViewOffset(false, progressStartOffset, endOffset);
                    loadFeeds(false, true);
                }
            }
        }
    };

    /**
     * Loading true shows the swipe spinner except during the first load; loading false ends the
     * first load by enabling swipe-to-refresh and clearing firstLoad.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            if (!firstLoad) {
                refreshLayout.setRefreshing(true);
            }
        } else {
            // Only the first completion takes this branch; every later one hides the spinner and
            // puts it back at its default offsets.
            if (firstLoad) {
                refreshLayout.setEnabled(true);
                firstLoad = false;
            } else {
                refreshLayout.setRefreshing(false);
                refreshLayout.setProgressViewOffset(false, progressStartOffset, progressEndOffset);
            }
        }
    }
}

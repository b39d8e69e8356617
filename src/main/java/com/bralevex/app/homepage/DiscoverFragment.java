/*
 * Shows a scrolling list of posters from the poster API, with pull-to-refresh, and loads more when
 * scrolling stops on the last item. On start it shows any list cached in poster.json at once.
 * After a fixed delay it fetches the first page from the user or guest endpoint, which replaces
 * the list and rewrites the cache. Refresh asks for posters relative to the first entry's create
 * time and load-more relative to the last, and both merge their results into the adapter. Every
 * request goes through loadPosters, which keeps the latest call for onDestroy to cancel, and
 * through setRefreshingState, which picks between the full-screen indicator of the first load and
 * the swipe spinner.
 */
package com.bralevex.app.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.poster.Poster;
import com.bralevex.app.webservice.poster.PosterResponseValue;
import com.wang.avi.AVLoadingIndicatorView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DiscoverFragment extends android.support.v4.app.Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        PosterAdapter.OnPosterClickListener {

    public static final String TAG = "k";

    private SwipeRefreshLayout refreshLayout;
    private AVLoadingIndicatorView loadingIndicator;
    private RecyclerView recyclerView;
    private PosterAdapter adapter;

    /**
     * Default spinner offsets, read from the layout before anything moves them; setRefreshingState
     * puts them back after each later load.
     */
    private int refreshStartOffset;
    private int refreshEndOffset;

    /**
     * Holds only the latest request; each loadPosters call overwrites it, so onDestroy cancels
     * just the most recent one.
     */
    private Call<BaseResponse<PosterResponseValue>> call;

    /**
     * True until the first load ends or cached posters are shown; while true, the full-screen
     * indicator stands in for the swipe spinner and pull-to-refresh stays off.
     */
    private boolean firstLoad = true;
    /**
     * Set when load-more begins and cleared one second after its posters are appended, or at once
     * when it fails. This way one scroll stop starts at most one load.
     */
    private boolean loadingMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, null);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(
                R.color.colorPrimary,
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
        refreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh stays off until posters exist, either from the cache in
        // onActivityCreated or when the first load ends in setRefreshingState.
        refreshLayout.setEnabled(false);

        refreshStartOffset = refreshLayout.getProgressViewStartOffset();
        refreshEndOffset = refreshLayout.getProgressViewEndOffset();

        loadingIndicator = view.findViewById(R.id.loading_indicator);
        // The indicator covers the first load; it is hidden as soon as cached posters are shown or
        // any response or failure arrives.
        loadingIndicator.show();
        recyclerView = view.findViewById(R.id.list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addOnScrollListener(scrollListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new PosterAdapter(getContext());
        // The first row is padded by the search bar height so it starts below the bar.
        adapter.setTopPadding(getResources().getDimensionPixelSize(R.dimen.search_bar_size));
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        // Cached posters go on screen before any request, so the last fetched list shows while the
        // fresh one loads.
        BaseResponse<PosterResponseValue> response = readCachedPosters();
        if (response != null) {
            firstLoad = false;
            // Moves the spinner's resting point below the search bar; e.g. a 48 px bar with 8 px
            // icon padding puts it at 56 px. setRefreshingState restores the default after the
            // next load.
            int endOffset = getResources().getDimensionPixelSize(R.dimen.search_bar_size)
                    + getResources().getDimensionPixelSize(R.dimen.search_bar_icon_padding);
            refreshLayout.setProgressViewOffset(false, refreshStartOffset, endOffset);
            refreshLayout.setEnabled(true);
            loadingIndicator.hide();
            adapter.setPosters(response.value.pList);
        }

        // The network load waits one animation interval; because firstLoad is now false after a
        // cached start, that load shows the swipe spinner instead of the indicator.
        loadingIndicator.postDelayed(() -> onLoadingDelayElapsed(),
                getResources().getInteger(R.integer.loading_animation_interval));
    }

    private void onLoadingDelayElapsed() {
        // The delay can end after the fragment is destroyed; its answer would have no context.
        if (isAdded()) {
            loadPosters(true, false);
        }
    }

    @Override
    public void onRefresh() {
        // Refresh passes fromCache true, so it asks for posters relative to the first entry's
        // create time and merges them in, instead of replacing the list or touching the cache.
        loadPosters(true, true);
    }

    @Override
    public void onPosterClick(Poster poster) {
        Intent intent = new Intent(getContext(), FeedDetailActivity.class);
        // Passes the poster id under the key "fid".
        intent.putExtra("fid", poster.fid);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (call != null) {
            call.cancel();
        }
        call = null;
    }

    /**
     * fromStart picks the first-page endpoint over load-more. fromCache true sends the first
     * entry's create time and merges the answer; false sends 0, replaces the list and rewrites
     * poster.json. This class calls it as (true, false) after the start delay, (true, true) on
     * refresh and (false, true) on load-more.
     */
    private void loadPosters(boolean fromStart, boolean fromCache) {
        setRefreshingState(true);

        if (fromStart) {
            // Signed-in and guest users hit different endpoints with the same cursor argument.
            call = AccountSession.INSTANCE.hasAccount()
                    ? ApiClient.INSTANCE.getPosterApi().getUserPosters(
                    fromCache ? adapter.getFirstCreateTime() : 0)
                    : ApiClient.INSTANCE.getPosterApi().getGuestPosters(
                    fromCache ? adapter.getFirstCreateTime() : 0);
        } else {
            // Load-more pages from the create time of the last entry in the adapter's sorted
            // order; an empty list sends 0.
            call = ApiClient.INSTANCE.getPosterApi().getMorePosters(adapter.getLastCreateTime());
        }

        call.enqueue(new Callback<BaseResponse<PosterResponseValue>>() {
            @Override
            public void onResponse(
                    Call<BaseResponse<PosterResponseValue>> call,
                    Response<BaseResponse<PosterResponseValue>> response) {
                // The indicator and the spinner are both cleared before the outcome is checked, so
                // any response, good or bad, ends the loading state.
                loadingIndicator.hide();
                setRefreshingState(false);
                if (response.isSuccessful()) {
                    BaseResponse<PosterResponseValue> baseResponse = response.body();
                    // A transport success can still carry an unsuccessful body or no value; those
                    // cases are logged and leave the list as it was.
                    if (baseResponse != null && baseResponse.isSuccessful() && baseResponse.value != null) {
                        if (fromCache) {
                            adapter.appendPosters(baseResponse.value.pList);
                            // After a load-more the list is scrolled a fixed distance, and
                            // loadingMore stays set for one second so the scroll stop this causes
                            // does not start another load.
                            if (!fromStart) {
                                recyclerView.smoothScrollBy(
                                        0,
                                        getResources().getDimensionPixelSize(R.dimen.load_completion_move_distance)
                                );
                                recyclerView.postDelayed(() -> resetLoadingMore(), 1000);
                            }
                        } else {
                            adapter.setPosters(baseResponse.value.pList);
                            // Only the initial load writes the cache, so poster.json holds the
                            // last first page the server sent, not merged refresh or load-more
                            // results.
                            cachePosters(baseResponse);
                        }
                    } else {
                        // Only load-more sets the flag, so only it has to release it here.
                        if (!fromStart) {
                            resetLoadingMore();
                        }
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else if (!fromStart) {
                    resetLoadingMore();
                }
            }

            private void resetLoadingMore() {
                loadingMore = false;
            }

            @Override
            public void onFailure(
                    Call<BaseResponse<PosterResponseValue>> call,
                    Throwable t) {
                loadingIndicator.hide();
                setRefreshingState(false);
                if (!fromStart) {
                    resetLoadingMore();
                }
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Starts load-more when scrolling comes to rest with the last item visible, as long as no
     * refresh or load-more is already running.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            Log.i(TAG, "[onScrollStateChanged] newState = " + newState);
            // 0: the list has stopped scrolling
            if (newState == 0) {
                if (!refreshLayout.isRefreshing()) {
                    // On an empty list findLastVisibleItemPosition gives -1, and getItemCount() -
                    // 1 is also -1, so coming to rest there also starts a load with create time 0.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (!loadingMore && layoutManager.findLastVisibleItemPosition()
                            == layoutManager.getItemCount() - 1) {
                        loadingMore = true;
                        // Places the spinner near the bottom of the list, measured up from the
                        // list height; e.g. a 1600 px list with a 120 px default end offset puts
                        // it at 1480 px.
                        int endOffset = DiscoverFragment.this.recyclerView.getHeight() - refreshEndOffset;
                        refreshLayout.setProgressViewOffset(false, refreshStartOffset, endOffset);
                        loadPosters(false, true);
                    }
                }
            }
        }
    };

    /**
     * When loading starts, the swipe spinner shows except on the first load. When it ends on the
     * first load, pull-to-refresh is enabled and firstLoad cleared; on later loads the spinner
     * stops and returns to the default offsets.
     */
    private void setRefreshingState(boolean loading) {
        if (loading) {
            if (!firstLoad) {
                refreshLayout.setRefreshing(true);
            }
        } else {
            if (firstLoad) {
                refreshLayout.setEnabled(true);
                firstLoad = false;
            } else {
                refreshLayout.setRefreshing(false);
                refreshLayout.setProgressViewOffset(false, refreshStartOffset, refreshEndOffset);
            }
        }
    }

    private void cachePosters(BaseResponse<PosterResponseValue> posterResponse) {
        // The whole response is stored as JSON in the app cache directory and overwrites the
        // previous poster.json rather than appending to it.
        String content = new com.google.gson.Gson().toJson(posterResponse);
        File file = new File(getContext().getCacheDir(), "poster.json");
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, false);
            writer.write(content);
        } catch (IOException e) {
            // A failed write is only printed; on the next start, a file that can't be parsed makes
            // readCachedPosters return null.
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when poster.json is absent, can't be opened or can't be parsed (e.g. cut short).
     */
    private BaseResponse<PosterResponseValue> readCachedPosters() {
        File file = new File(getContext().getCacheDir(), "poster.json");
        if (file.exists()) {
            FileReader reader = null;
            try {
                reader = new FileReader(file);
                // The TypeToken carries the generic type Gson needs to build the nested
                // PosterResponseValue; the cast itself is unchecked.
                return (BaseResponse<PosterResponseValue>) new com.google.gson.Gson()
                        .fromJson(
                                reader,
                                new com.google.gson.reflect.TypeToken<BaseResponse<PosterResponseValue>>() {
                                }.getType()
                        );
            } catch (FileNotFoundException | com.google.gson.JsonParseException e) {
                e.printStackTrace();
            } finally {
                // The reader is closed whether or not parsing succeeded, including after the
                // return above has run.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
        return null;
    }
}

/*
 * Shows the home page as a list of feed categories loaded from the user or guest endpoint after a
 * short delay, and handles taps on feeds, favorites and show-all links. Favorite changes go
 * through the Otto bus. A successful add or remove posts a FavoriteChangedEvent, and this
 * fragment's own subscriber, like any other registered one, finds the matching Feed through the
 * adapter, sets its flag and refreshes the list. Error status changes arrive the same way. The
 * fragment stays registered on the bus from onCreate to onDestroy, and onDestroy also cancels the
 * category request.
 */
package com.bralevex.app.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.webservice.feed.HomePageCategory;
import com.wang.avi.AVLoadingIndicatorView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class HomePageFragment extends android.support.v4.app.Fragment implements
        FeedListAdapter.OnItemClickListener,
        FeedListAdapter.OnFavoriteClickListener,
        HomePageCategoryAdapter.OnCategoryClickListener {

    private ListView listView;
    private HomePageCategoryAdapter adapter;
    private AVLoadingIndicatorView loadingIndicator;
    private Call<BaseResponse<List<HomePageCategory>>> categoriesCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register bus.
        BusType.DEFAULT.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_page, null);
        listView = view.findViewById(R.id.list_view);
        // The adapter's holders capture the feed and favorite listeners when rows are made, so the
        // listeners are set here before the adapter is attached.
        adapter = new HomePageCategoryAdapter(getContext());
        adapter.setFeedListener(this);
        adapter.setItemListener(this);
        adapter.setCategoryClickListener(this);
        listView.setAdapter(adapter);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Categories are requested only after one loading animation interval; posting through the
        // view runs the request on the UI thread.
        listView.postDelayed(
                () -> onLoadingDelayElapsed(),
                getResources().getInteger(R.integer.loading_animation_interval)
        );
    }

    private void onLoadingDelayElapsed() {
        requestCategories();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (categoriesCall != null) {
            categoriesCall.cancel();
        }
        loadingIndicator.hide();
        BusType.DEFAULT.getBus().unregister(this);
    }

    @Override
    public void onItemClick(Feed feed) {
        Intent intent = new Intent(getContext(), FeedDetailActivity.class);
        // Passes the feed id under the key "fid".
        intent.putExtra("fid", feed.fid);
        startActivity(intent);
    }

    @Override
    public void onFavoriteClick(Feed feed) {
        // Chooses remove or add from the feed's current flag; the flag is not changed here and
        // only flips when the success event comes back through the bus.
        Call<BaseResponse> call = feed.favorited
                ? ApiClient.INSTANCE.getFeedApi().removeFavorite(feed.fid)
                : ApiClient.INSTANCE.getFeedApi().addFavorite(feed.fid);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse baseResponse = response.body();
                    if (baseResponse != null && baseResponse.isSuccessful()) {
                        // Posts the flipped state; Otto delivers it to onFavoriteChanged here and
                        // to every other registered subscriber of this event type.
                        BusType.DEFAULT.getBus().post(new FavoriteChangedEvent(feed.fid, !feed.favorited));
                    } else {
                        // getContext() is null once the fragment is detached, so the toast is
                        // skipped then; the failure is logged either way.
                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        }
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    }
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                }
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    @Override
    public void onCategoryClick(int categoryId) {
        Intent intent = new Intent(getContext(), FeedListActivity.class);
        // Passes the category id under the key "category".
        intent.putExtra("category", categoryId);
        startActivity(intent);
    }

    @com.squareup.otto.Subscribe
    public void onFavoriteChanged(FavoriteChangedEvent event) {
        // Updates the shared Feed object in place and ignores events for feeds not on this page;
        // notifyDataSetChanged re-runs getView, which hands each category's feeds to its pager
        // again.
        Feed feed = adapter.findFeedById(event.feedId);
        if (feed != null) {
            feed.favorited = event.favorited;
            adapter.notifyDataSetChanged();
        }
    }

    @com.squareup.otto.Subscribe
    public void onErrorStatusChange(ErrorStatusChangedEvent event) {
        // Works like onFavoriteChanged, but for the error flag.
        Feed feed = adapter.findFeedById(event.feedId);
        if (feed != null) {
            feed.hasError = event.hasError;
            adapter.notifyDataSetChanged();
        }
    }

    private void requestCategories() {
        loadingIndicator.show();
        // The call is kept so that onDestroy can cancel it.
        categoriesCall = AccountSession.INSTANCE.hasAccount()
                ? ApiClient.INSTANCE.getFeedApi().getUserHomePageCategories()
                : ApiClient.INSTANCE.getFeedApi().getGuestHomePageCategories();
        categoriesCall.enqueue(new Callback<BaseResponse<List<HomePageCategory>>>() {
            @Override
            public void onResponse(
                    Call<BaseResponse<List<HomePageCategory>>> call,
                    Response<BaseResponse<List<HomePageCategory>>> response) {
                loadingIndicator.hide();
                if (response.isSuccessful()) {
                    BaseResponse<List<HomePageCategory>> wrapper = response.body();
                    // A bad body or a missing value leaves the list as it was and is only logged;
                    // nothing retries.
                    if (wrapper != null && wrapper.isSuccessful() && wrapper.value != null) {
                        List<HomePageCategory> categories = wrapper.value;
                        adapter.setCategories(categories);
                    } else {
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<List<HomePageCategory>>> call, Throwable t) {
                loadingIndicator.hide();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }
}

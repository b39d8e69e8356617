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

import converter.b_2;
import converter.d_2;
import converter.l;

import java.util.List;

/**
 * Home tab: loads categories for the signed-in or guest user. Clicks open a feed, toggle a
 * favorite or open a category list.
 */
public class HomePageFragment extends android.support.v4.app.f implements
        FeedListAdapter.OnItemClickListener,
        FeedListAdapter.OnFavoriteClickListener,
        HomePageCategoryAdapter.OnCategoryClickListener {

    private ListView listView;
    private HomePageCategoryAdapter adapter;
    private AVLoadingIndicatorView loadingIndicator;
    private b_2<BaseResponse<List<HomePageCategory>>> categoriesCall;

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        // Register bus.
        BusType.DEFAULT.getBus().register(this);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_page, null);
        listView = view.findViewById(R.id.list_view);
        adapter = new HomePageCategoryAdapter(f());
        adapter.setFeedListener(this);
        adapter.setItemListener(this);
        adapter.setCategoryClickListener(this);
        listView.setAdapter(adapter);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        return view;
    }

    @Override
    public void h(Bundle savedInstanceState) {
        super.h(savedInstanceState);
        // The request starts only after loading_animation_interval, posted on the list view.
        listView.postDelayed(
                () -> onLoadingDelayElapsed(),
                i().getInteger(R.integer.loading_animation_interval)
        );
    }

    private void onLoadingDelayElapsed() {
        requestCategories();
    }

    @Override
    public void v() {
        super.v();
        // requestCategories is the only place that assigns categoriesCall, so it is null if the
        // delay never elapsed.
        if (categoriesCall != null) {
            categoriesCall.b();
        }
        loadingIndicator.hide();
        BusType.DEFAULT.getBus().a(this);
    }

    @Override
    public void onItemClick(Feed feed) {
        Intent intent = new Intent(f(), FeedDetailActivity.class);
        // "fid" carries the feed's id to FeedDetailActivity.
        intent.putExtra("fid", feed.fid);
        a(intent);
    }

    @Override
    public void onFavoriteClick(Feed feed) {
        // The current favorited flag picks the request: favorited feeds are removed, all others
        // are added.
        b_2<BaseResponse> call = feed.favorited
                ? ApiClient.INSTANCE.getFeedApi().removeFavorite(feed.fid)
                : ApiClient.INSTANCE.getFeedApi().addFavorite(feed.fid);
        call.a(new d_2<BaseResponse>() {
            @Override
            public void a(b_2<BaseResponse> call, l<BaseResponse> response) {
                if (response.c()) {
                    BaseResponse baseResponse = response.d();
                    if (baseResponse != null && baseResponse.isSuccessful()) {
                        // The new state is the flag negated at response time. The feed itself is
                        // changed only when onFavoriteChanged receives this event.
                        BusType.DEFAULT.getBus().b(new FavoriteChangedEvent(feed.fid, !feed.favorited));
                    } else {
                        // Every failure path shows the same toast and leaves the favorite state as
                        // it was.
                        Toast.makeText(f(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Toast.makeText(f(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void a(b_2<BaseResponse> call, Throwable t) {
                Toast.makeText(f(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    @Override
    public void onCategoryClick(int categoryId) {
        Intent intent = new Intent(f(), FeedListActivity.class);
        // "category" carries the int id taken from the show-all link.
        intent.putExtra("category", categoryId);
        a(intent);
    }

    @com.g.a.h
    public void onFavoriteChanged(FavoriteChangedEvent event) {
        // Events for feeds this adapter doesn't hold are ignored. Only the first feed with that id
        // is updated, then all rows are rebound.
        Feed feed = adapter.findFeedById(event.feedId);
        if (feed != null) {
            feed.favorited = event.favorited;
            adapter.notifyDataSetChanged();
        }
    }

    @com.g.a.h
    public void onErrorStatusChange(ErrorStatusChangedEvent event) {
        Feed feed = adapter.findFeedById(event.feedId);
        if (feed != null) {
            feed.hasError = event.hasError;
            adapter.notifyDataSetChanged();
        }
    }

    private void requestCategories() {
        loadingIndicator.show();
        // Signed-in users and guests are served by different endpoints.
        categoriesCall = AccountSession.INSTANCE.hasAccount()
                ? ApiClient.INSTANCE.getFeedApi().getUserHomePageCategories()
                : ApiClient.INSTANCE.getFeedApi().getGuestHomePageCategories();
        categoriesCall.a(new d_2<BaseResponse<List<HomePageCategory>>>() {
            @Override
            public void a(
                    b_2<BaseResponse<List<HomePageCategory>>> call,
                    l<BaseResponse<List<HomePageCategory>>> response) {
                // The indicator is hidden whatever the outcome.
                loadingIndicator.hide();
                if (response.c()) {
                    BaseResponse<List<HomePageCategory>> wrapper = response.d();
                    // Only a successful wrapper with a non-null value replaces the list. Otherwise
                    // the previous categories stay and the response is logged.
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
            public void a(b_2<BaseResponse<List<HomePageCategory>>> call, Throwable t) {
                loadingIndicator.hide();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }
}

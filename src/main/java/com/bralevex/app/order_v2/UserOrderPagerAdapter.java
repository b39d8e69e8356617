/*
 * Provides view pager pages of UserOrderByTimestamp lists, one list per title, each built once
 * with a blank, unselectable header and a CustomerOrderAdapter that is given its page position.
 * Scrolling drives paging: a list that comes to rest with its last row visible marks its page as
 * loading, moves the shared refresh spinner toward the bottom and posts a LoadMoreEvent. setOrders
 * clears the flag at once, and appendOrders clears it one second after a non-empty batch. The
 * pull-to-refresh gesture is enabled only while a list sits at its top.
 */
package com.bralevex.app.order_v2;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.bralevex.app.R;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.webservice.order_v2.UserOrderByTimestamp;

import java.util.List;

public class UserOrderPagerAdapter extends PagerAdapter {

    private Context context;
    private String[] titles;
    private ListView[] listViews;
    /**
     * Parallel per-page arrays sized from titles; slots stay null until instantiateItem builds
     * that page, so setOrders and appendOrders require the page to exist.
     */
    private CustomerOrderAdapter[] adapters;
    /**
     * Set when a page requests its next batch; it blocks further requests from that page until it
     * is cleared.
     */
    private boolean[] loadingFlags;
    private SwipeRefreshLayout refreshLayout;
    private int progressStart;
    private int bottomOffset;
    private int headerHeight;

    public UserOrderPagerAdapter(Context context, String[] titles, SwipeRefreshLayout refreshLayout, 
                                 int progressStart, int bottomOffset, int headerHeight){
        this.context = context;
        this.titles = titles;
        // With null titles every array stays null and getCount returns zero.
        this.listViews = this.titles != null ? new ListView[this.titles.length] : null;
        this.adapters = this.titles != null ? new CustomerOrderAdapter[this.titles.length] : null;
        this.loadingFlags = this.titles != null ? new boolean[this.titles.length] : null;
        this.refreshLayout = refreshLayout;
        this.progressStart = progressStart;
        this.bottomOffset = bottomOffset;
        this.headerHeight = headerHeight;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        if (listViews[position] == null) {
            listViews[position] = new ListView(context);
            listViews[position].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            listViews[position].setDivider(null);
            View headerView = new View(context);
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight));
            // Passing false makes the header unselectable; it still takes list position 0,
            // shifting every row by one.
            listViews[position].addHeaderView(headerView, null, false);
            adapters[position] = new CustomerOrderAdapter(context, position);
            listViews[position].setAdapter(adapters[position]);
            listViews[position].setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if(refreshLayout.isRefreshing()){
                        return;
                    }
                    // pull-to-refresh only while the list is scrolled to its top
                    if(view.getChildCount() > 0 && view.getFirstVisiblePosition() == 0 &&
                            view.getChildAt(0).getTop() >= view.getPaddingTop()){
                        refreshLayout.setEnabled(true);
                    }else {
                        refreshLayout.setEnabled(false);
                    }
                    // reached the last item: request the next page
                    if(!loadingFlags[position] && scrollState == SCROLL_STATE_IDLE &&
                            view.getLastVisiblePosition() == adapters[position].getCount()){
                        // Because the header shifts rows by one, the last row's list position
                        // equals the adapter count: 8 rows occupy positions 1 to 8, and load more
                        // fires when position 8 shows after scrolling stops.
                        loadingFlags[position] = true;
                        // The spinner end point sits bottomOffset pixels above the list's bottom:
                        // a height of 900 and an offset of 150 give 750. Re-enabling undoes the
                        // disable above when the list is not at its top.
                        int to = view.getHeight() - bottomOffset;
                        refreshLayout.setProgressViewOffset(false, progressStart, to);
                        refreshLayout.setEnabled(true);
                        BusType.DEFAULT.getBus().post(new LoadMoreEvent(position));
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }
        // Returns the list itself as the page key, matched by identity in isViewFromObject.
        container.addView(listViews[position]);
        return listViews[position];
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return titles != null ? titles.length : 0;
    }

    /**
     * Clears the loading flag immediately, so a fresh first batch can ask for the next one.
     */
    public void setOrders(int position, List<UserOrderByTimestamp> orders){
        adapters[position].setOrders(orders);
        loadingFlags[position] = false;
    }

    public void appendOrders(int position, List<UserOrderByTimestamp> orders){
        // Delegates to the adapter's addOrders, then nudges the list by the
        // load_completion_move_distance dimension over 100 milliseconds.
        adapters[position].addOrders(orders);
        listViews[position].smoothScrollBy(context.getResources().getDimensionPixelSize(
                R.dimen.load_completion_move_distance), 100);
        // Only a non-empty batch clears the flag, 1000 ms later through the refresh layout's
        // handler; a null or empty batch leaves the page blocked from load more until setOrders
        // runs.
        if(orders != null && orders.size() > 0){
            refreshLayout.postDelayed(() -> clearLoading(position), 1000);
        }
    }

    /**
     * Resets only the page flag; the spinner offset set during load more stays as it was.
     */
    void clearLoading(int position) {
        loadingFlags[position] = false;
    }

    public ListView getListView(int position) {
        return listViews[position];
    }
}

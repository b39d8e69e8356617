/*
 * Provides the pages of a view pager, one list per title, and drives paging for each: when a list
 * comes to rest on its last row, it marks the page as loading, moves the shared refresh spinner
 * toward the bottom and posts a LoadMoreEvent. Each page is built once, on its first
 * instantiation, with an adapter chosen by the session role at that moment: role 0 gets an
 * OrderListAdapter under a blank header, and any other role a SellerOrderListAdapter under a
 * tappable search bar. setOrders and appendOrders later route data to the matching adapter by
 * checking the role again, and clear the page's loading flag.
 */
package com.bralevex.app.order_v2;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.R;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.webservice.order_v2.Order;

import java.util.List;

public class OrderPagerAdapter extends PagerAdapter {
    private Context context;
    private String[] titles;
    private ListView[] listViews;
    private TextView[] searchTexts;
    /**
     * Parallel arrays indexed by page position; for a given page only the array matching the role
     * at creation time is filled, and the other slot stays null.
     */
    private OrderListAdapter[] orderAdapters;
    private SellerOrderListAdapter[] searchAdapters;
    /**
     * True while a page's next-page request is pending; it blocks further LoadMoreEvents for that
     * page until setOrders or a delayed clearLoading resets it.
     */
    private boolean[] loadingFlags;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Start and bottom offsets in pixels for placing the refresh spinner during load more;
     * headerHeight sizes the blank header used for role 0.
     */
    private int progressStart;
    private int bottomOffset;
    private int headerHeight;

    public OrderPagerAdapter(Context context, String[] titles, SwipeRefreshLayout refreshLayout,
                             int progressStart, int bottomOffset, int headerHeight) {
        this.context = context;
        this.titles = titles;
        // A null titles array leaves every per-page array null, and getCount reports zero pages.
        listViews = titles != null ? new ListView[titles.length] : null;
        searchTexts = titles != null ? new TextView[titles.length] : null;
        orderAdapters = titles != null ? new OrderListAdapter[titles.length] : null;
        searchAdapters = titles != null ? new SellerOrderListAdapter[titles.length] : null;
        loadingFlags = titles != null ? new boolean[titles.length] : null;
        this.refreshLayout = refreshLayout;
        this.progressStart = progressStart;
        this.bottomOffset = bottomOffset;
        this.headerHeight = headerHeight;
    }

    /**
     * Only detaches the list; the cached ListView and its adapter stay in the arrays and are
     * reattached with their rows on the next instantiateItem.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Each page's list and adapter are created once and later calls reuse them, so the role
        // branch below is fixed for that page from its first instantiation.
        if (listViews[position] == null) {
            listViews[position] = new ListView(context);
            listViews[position].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            listViews[position].setDivider(null);
            if (AccountSession.INSTANCE.getRole() == 0) {
                View headerView = new View(context);
                // The blank header pushes the first row down by headerHeight pixels and makes each
                // list position one greater than its adapter position, which the load-more check
                // relies on.
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight));
                listViews[position].addHeaderView(headerView);
                orderAdapters[position] = new OrderListAdapter(context);
                listViews[position].setAdapter(orderAdapters[position]);
            } else {
                View searchBar = LayoutInflater.from(context).inflate(R.layout.layout_order_search_bar, null);
                searchBar.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                // Tapping the search bar posts a SearchClickEvent carrying this page's position;
                // searchTexts keeps the bar's text view for getSearchText.
                searchBar.setOnClickListener(v -> onSearchBarClick(position, v));
                searchTexts[position] = (TextView) searchBar.findViewById(R.id.search_text);
                listViews[position].addHeaderView(searchBar);
                searchAdapters[position] = new SellerOrderListAdapter(context);
                listViews[position].setAdapter(searchAdapters[position]);
            }
            listViews[position].setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // While a refresh is showing, neither the pull gesture nor load more is
                    // reconsidered.
                    if (refreshLayout.isRefreshing()) {
                        return;
                    }
                    // pull-to-refresh only while the list is scrolled to its top
                    if (view.getChildCount() > 0 && view.getFirstVisiblePosition() == 0 &&
                            view.getChildAt(0).getTop() >= view.getPaddingTop()) {
                        refreshLayout.setEnabled(true);
                    } else {
                        refreshLayout.setEnabled(false);
                    }
                    // reached the last item: request the next page
                    if (!loadingFlags[position] && scrollState == SCROLL_STATE_IDLE &&
                            view.getLastVisiblePosition() == (AccountSession.INSTANCE.getRole() == 0 ?
                                    orderAdapters[position].getCount() : searchAdapters[position].getCount())) {
                        // The header takes list position 0, so the last row's position equals the
                        // adapter count: with 10 orders the rows sit at 1 to 10, and the check
                        // fires when position 10 is visible. With no orders only the header shows,
                        // so position 0 equals count 0 and the check fires as well.
                        loadingFlags[position] = true;
                        // Moves the spinner's end point to bottomOffset above the list's bottom
                        // edge: a 1200-pixel list with bottomOffset 200 ends the spinner at 1000.
                        // Re-enabling undoes the disable above, which applies whenever the list is
                        // not at its top.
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
        // The same cached list is added on every instantiation and returned as the page key, which
        // isViewFromObject compares by identity.
        container.addView(listViews[position]);
        return listViews[position];
    }

    /**
     * Posts only the page position; the tapped view itself is not used.
     */
    private static void onSearchBarClick(int position, View v) {
        BusType.DEFAULT.getBus().post(new SearchClickEvent(position));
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
     * Requires the page to have been instantiated and the role to match its creation-time role,
     * since only that adapter exists. The loading flag is cleared at once, so a fresh list can
     * trigger load more right away.
     */
    public void setOrders(int position, List<Order> orders) {
        if (AccountSession.INSTANCE.getRole() == 0) {
            orderAdapters[position].setOrders(orders);
        } else {
            searchAdapters[position].setOrders(orders);
        }
        loadingFlags[position] = false;
    }

    /**
     * Has the same preconditions as setOrders; after appending, it nudges the list so new rows
     * come into view.
     */
    public void appendOrders(int position, List<Order> orders) {
        if (AccountSession.INSTANCE.getRole() == 0) {
            orderAdapters[position].appendOrders(orders);
        } else {
            searchAdapters[position].appendOrders(orders);
        }
        // Scrolls by the load_completion_move_distance dimension over 100 milliseconds.
        listViews[position].smoothScrollBy(context.getResources().getDimensionPixelSize(
                R.dimen.load_completion_move_distance), 100);
        // The loading flag is cleared 1000 ms later through the refresh layout's handler, so no
        // second request fires within that second; a null or empty page leaves the flag set, and
        // this page sends no more load-more events until setOrders runs.
        if (orders != null && orders.size() > 0) {
            refreshLayout.postDelayed(() -> clearLoading(position), 1000);
        }
    }

    /**
     * Called by the delayed callback in appendOrders; it resets only the flag, not the spinner
     * offset.
     */
    void clearLoading(int position) {
        loadingFlags[position] = false;
    }

    public ListView getListView(int position) {
        return listViews[position];
    }

    /**
     * Routes to the adapter for the current role and does not redraw; refreshList does that.
     */
    public void setActionsEnabled(int position, boolean f) {
        if (AccountSession.INSTANCE.getRole() == 0) {
            orderAdapters[position].setActionsEnabled(f);
        } else {
            searchAdapters[position].setActionsEnabled(f);
        }
    }

    /**
     * Rebinds the visible rows of one page, for example after setActionsEnabled changed the cancel
     * button rule.
     */
    public void refreshList(int position) {
        if (AccountSession.INSTANCE.getRole() == 0) {
            orderAdapters[position].notifyDataSetChanged();
        } else {
            searchAdapters[position].notifyDataSetChanged();
        }
    }

    /**
     * Null for pages built under role 0 or not yet instantiated, since only the search bar branch
     * fills this slot.
     */
    public TextView getSearchText(int position) {
        return searchTexts[position];
    }
}

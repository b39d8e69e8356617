/*
 * Shows the user's orders in five tabs (all, submitted, delivered, completed, cancelled) backed by
 * one shared list of orders. loadOrders fetches the list, sorts it newest first and hands it to
 * OrderPagerAdapter, which spreads it over per-tab adapters. A load runs after a short delay once
 * the activity is created, on swipe-to-refresh, on an OrderPlaceholder bus event, after
 * DeliverActivity returns RESULT_OK, and after a successful cancel or delivery confirmation. Order
 * buttons arrive through onOrderButtonClicked as action codes and lead to confirmation dialogs,
 * network calls or other activities; buy-again and view-logistics read their data from the list
 * last given to the adapter. firstLoad decides whether progress appears on the loading indicator
 * or on the refresh spinner.
 */
package com.bralevex.app.order;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order.Goods;
import com.bralevex.app.webservice.order.Order;
import com.bralevex.app.widget.LoadingDialog;
import com.wang.avi.AVLoadingIndicatorView;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, OrderListAdapter.OrderActionListener {

    public static final String TAG = "OrderListFragment";

    /**
     * Starts disabled; setLoadingState enables it when the first load ends, and the list scroll
     * listener then toggles it so a pull only refreshes when the list is at its top.
     */
    private SwipeRefreshLayout refreshLayout;
    private ViewPager viewPager;
    private OrderPagerAdapter pagerAdapter;
    /**
     * Holds only the most recent order-list request. Each load replaces it, so onDestroy() can reach only
     * the latest one.
     */
    private retrofit2.Call<BaseResponse<List<Order>>> ordersCall;

    private AVLoadingIndicatorView loadingIndicator;
    private LoadingDialog loadingDialog;
    /**
     * Stays true until the first load either answers or fails; during that time no refresh spinner
     * is shown because loadingIndicator is visible.
     */
    private boolean firstLoad = true; //refresh layout diff with `refreshing`

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // From here on any OrderPlaceholder posted on the default bus reaches onOrderListUpdate
        // and starts a reload.
        BusType.DEFAULT.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout_* attributes of the layout's root element
        // are not applied to it.
        View view = inflater.inflate(R.layout.fragment_order_list, null);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(this);
        // Disabled so no pull-to-refresh can start before the first load has finished.
        refreshLayout.setEnabled(false);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // The title order fixes the tab indexes that setOrders fills: 0 all, 1 submitted, 2
        // delivered, 3 completed, 4 cancelled.
        pagerAdapter = new OrderPagerAdapter(
                getContext(),
                new String[]{
                        getString(R.string.order_state_all),
                        getString(R.string.order_state_submitted),
                        getString(R.string.order_state_delivered),
                        getString(R.string.order_state_completed),
                        getString(R.string.order_state_cancelled)
                },
                refreshLayout,
                this);
        viewPager.setAdapter(pagerAdapter);

        if (getArguments() != null) {
            int paddingTop = getArguments().getInt("top_padding", 0);
            // Top padding becomes tool_bar_size minus top_padding, e.g. a 56 px toolbar and
            // top_padding 24 give 32 px; without a positive argument the layout's own padding
            // stays.
            if (paddingTop > 0) {
                int offset = getContext().getResources().getDimensionPixelSize(R.dimen.tool_bar_size);
                view.setPadding(
                        view.getPaddingLeft(),
                        offset - paddingTop,
                        view.getPaddingRight(),
                        view.getPaddingBottom());
            }
        }

        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        // Stays visible until the first request answers or fails, when the callbacks in loadOrders
        // hide it.
        loadingIndicator.show();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadingDialog = LoadingDialog.createLoadingDialog(getContext());
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        // Links the host's tab strip to the pager; any other host activity gets no tabs, though
        // the pages still work.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getTopTabBar().setupWithViewPager(viewPager);
        } else if (getActivity() instanceof OrderListActivity) {
            ((OrderListActivity) getActivity()).getTabBar().setupWithViewPager(viewPager);
        }

        // Posting on the indicator view runs the first load on the main thread after
        // loading_animation_interval milliseconds rather than at once.
        loadingIndicator.postDelayed(() -> reloadOrders(), getResources().getInteger(R.integer.loading_animation_interval));
    }

    private void reloadOrders() {
        loadOrders();
    }

    /**
     * Counterpart of the bus registration in onCreate(Bundle). It also acts on the last order request, if
     * there is one, and hides the indicator.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ordersCall != null) {
            ordersCall.cancel();
        }
        loadingIndicator.hide();
        BusType.DEFAULT.getBus().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return true;
            case R.id.action_search:
                Intent intent = new Intent(getContext(), OrderSearchActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 0 from deliverOrder combined with RESULT_OK from DeliverActivity's successful
        // delivery triggers a reload; back navigation or a failed delivery leaves the list as it
        // is.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            loadOrders();
        }
    }

    @Override
    public void onOrderButtonClicked(long oid, int action) {
        String actionStr = null;
        switch (action) {
            case 0:
                actionStr = "cancel";
                showCancelDialog(oid);
                break;
            case 1:
                actionStr = "buy again";
                buyAgain(oid);
                break;
            case 2:
                actionStr = "deliver";
                deliverOrder(oid);
                break;
            case 3:
                actionStr = "confirm delivery";
                showConfirmDeliveryDialog(oid);
                break;
            case 4:
                actionStr = "view_logistics";
                viewLogistics(oid);
                break;
        }
        Log.i(TAG, "oid = " + oid + ", action = " + actionStr);
    }

    @Override
    public void onOrderClicked(long oid) {
        Intent intent = new Intent(getContext(), OrderDetailActivity2.class);
        intent.putExtra("oid", oid);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        loadOrders();
    }

    private void loadOrders() {
        // Each call overwrites ordersCall with a new request; an earlier one still in flight keeps
        // running and its callback still updates the adapter.
        setLoadingState(true);
        ordersCall = ApiClient.INSTANCE.getOrderApi().getOrders();
        ordersCall.enqueue(new retrofit2.Callback<BaseResponse<List<Order>>>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse<List<Order>>> call, Response<BaseResponse<List<Order>>> response) {
                // The answer can come after the fragment is detached, when getContext() is null;
                // returning early avoids touching views and toasts without a context.
                if (getContext() == null) {
                    return;
                }
                loadingIndicator.hide();
                setLoadingState(false);
                if (response.isSuccessful()) {
                    BaseResponse<List<Order>> baseResponse = response.body();
                    if (baseResponse == null || !baseResponse.isSuccessful()) {
                        Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    } else {
                        // This is the same body checked just above.
                        List<Order> orders = response.body().value;

                        //newest first
                        Collections.sort(orders, (orderA, orderB) -> {
                            long res = orderA.orderTime - orderB.orderTime;
                            if (res == 0) {
                                return 0;
                            } else if (res > 0) {
                                return -1;
                            } else {
                                return 1;
                            }
                        });

                        // The adapter keeps this very list, which buyAgain and viewLogistics later
                        // search.
                        pagerAdapter.setOrders(orders);
                    }
                } else {
                    Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse<List<Order>>> call, Throwable t) {
                if (getContext() == null) {
                    return;
                }
                loadingIndicator.hide();
                setLoadingState(false);
                Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * During the first load, loading=true leaves the spinner alone and loading=false only enables
     * the refresh layout and clears firstLoad; from then on the two calls show and hide the
     * spinner. So the first load shows only the indicator, and every later load shows the spinner.
     */
    private void setLoadingState(boolean loading) {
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
            }
        }
    }

    /**
     * The cancel request is sent only when the user taps yes; no closes the dialog and does
     * nothing else.
     */
    private void showCancelDialog(final long oid) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.cancel_order)
                .setMessage(R.string.confirm_cancel_order)
                .setNegativeButton(R.string.alert_no, null)
                .setPositiveButton(R.string.alert_yes, (dialog, which) -> cancelOrder(oid, dialog, which))
                .show();
    }

    private void cancelOrder(final long oid, DialogInterface dialog, int which) {
        loadingDialog.show();
        // Success needs a 2xx status and a body whose isSuccessful() is true; only then is the
        // list reloaded so the order moves to the cancelled tab.
        com.bralevex.app.webservice.ApiClient.INSTANCE.getOrderApi().cancelOrder(oid).enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse> call, Response<BaseResponse> response) {
                if (getContext() == null) {
                    return;
                }
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse baseResponse = response.body();
                    if (baseResponse != null && baseResponse.isSuccessful()) {
                        loadOrders();
                        Toast.makeText(getContext(), R.string.cancel_order_succeeded, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                if (getContext() == null) {
                    return;
                }
                loadingDialog.dismiss();
                Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Same yes/no pattern as showCancelDialog, here for confirmDelivery.
     */
    private void showConfirmDeliveryDialog(final long oid) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.confirm_delivery)
                .setMessage(R.string.confirm_confirm_delivery)
                .setNegativeButton(R.string.alert_no, null)
                .setPositiveButton(R.string.alert_yes, (dialog, which) -> confirmDelivery(oid, dialog, which))
                .show();
    }

    private void confirmDelivery(final long oid, DialogInterface dialog, int which) {
        loadingDialog.show();
        // Follows the same success test and reload as cancelOrder, with a different success
        // message.
        ApiClient.INSTANCE.getOrderApi().confirmDelivery(oid).enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse> call, Response<BaseResponse> response) {
                if (getContext() == null) {
                    return;
                }
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse baseResponse = response.body();
                    if (baseResponse != null && baseResponse.isSuccessful()) {
                        loadOrders();
                        Toast.makeText(getContext(), R.string.confirm_delivery_succeeded, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                if (getContext() == null) {
                    return;
                }
                loadingDialog.dismiss();
                Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Searches the list last given to the pager adapter and uses the first order with this oid;
     * when none matches, nothing is started.
     */
    private void buyAgain(final long oid) {
        List<Goods> goods = null;
        for (Order order : pagerAdapter.getOrders()) {
            if (order.oid == oid) {
                goods = order.goods;
                break;
            }
        }
        if (goods != null) {
            Intent intent = new Intent(getContext(), OrderConfirmActivity.class);
            intent.putParcelableArrayListExtra(
                    "goods_list",
                    (ArrayList<? extends Parcelable>) goods);
            startActivity(intent);
        }
    }

    /**
     * Uses the first order with this oid and passes its logistics name, number and price as
     * extras; when none matches, nothing happens.
     */
    private void viewLogistics(final long oid) {
        for (Order order : pagerAdapter.getOrders()) {
            if (order.oid == oid) {
                Intent intent = new Intent(getContext(), LogisticsActivity.class);
                intent.putExtra("logistics_name", order.logisticsName);
                intent.putExtra("logistics_number", order.logisticsNo);
                intent.putExtra("logistics_price", order.logisticsPrice);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Opens the delivery form for this order; DeliverActivity reads the id from the "oid" extra.
     */
    private void deliverOrder(final long oid) {
        Intent intent = new Intent(getContext(), DeliverActivity.class);
        intent.putExtra("oid", oid);
        // Request code 0 links the result back to onActivityResult above.
        startActivityForResult(intent, 0);
    }

    /**
     * Only the event type matters; the posted object is ignored and every post causes a full
     * reload.
     */
    @com.squareup.otto.Subscribe
    public void onOrderListUpdate(OrderPlaceholder placeholder) {
        loadOrders();
    }

    /**
     * Builds one page per title, each a ListView with its own OrderListAdapter, created on first
     * display and kept in the two arrays. Later displays of the same tab reuse the cached
     * ListView, so its adapter keeps what setOrders last put in it. setOrders fills only the
     * adapters that already exist, and a page created later fills itself from the stored list in
     * instantiateItem.
     */
    private static class OrderPagerAdapter extends PagerAdapter {

        private Context context;
        private String[] titles;
        private List<Order> orders;

        private ListView[] listViews;
        private OrderListAdapter[] adapters;

        private SwipeRefreshLayout refreshLayout;
        private OrderListAdapter.OrderActionListener actionListener;

        public OrderPagerAdapter(Context context, String[] titles,
                                 SwipeRefreshLayout refreshLayout,
                                 OrderListAdapter.OrderActionListener actionListener) {
            this.context = context;
            this.titles = titles;
            // Both arrays match the number of titles, and each slot stays null until its page is
            // first shown; null titles give null arrays and a count of zero.
            this.listViews = titles != null ? new ListView[titles.length] : null;
            this.adapters = titles != null ? new OrderListAdapter[titles.length] : null;
            this.refreshLayout = refreshLayout;
            this.actionListener = actionListener;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Builds the page only the first time; later calls just add the cached ListView back
            // to the container.
            if (listViews[position] == null) {
                listViews[position] = new ListView(context);
                listViews[position].setLayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                listViews[position].setDivider(null);

                //spacing header above the first item
                View view = new View(context);
                view.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        context.getResources().getDimensionPixelSize(R.dimen.settings_item_vertical_margin)
                ));
                listViews[position].addHeaderView(view);

                adapters[position] = new OrderListAdapter(context);
                adapters[position].setListener(actionListener);

                listViews[position].setAdapter(adapters[position]);

                //refresh the data
                if (orders != null) {
                    for (Order order : orders) {
                        if (order.state == position - 1) {
                            adapters[position].addOrder(order);
                        }
                    }
                    adapters[position].notifyDataSetChanged();
                }

                listViews[position].setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Enables pulling only when the first row is visible and its top has not
                        // moved above the list's top padding; e.g. with padding 0 a first child at
                        // top -5 means the list is scrolled, so refresh is disabled.
                        if (OrderPagerAdapter.this.refreshLayout != null
                                && view.getChildCount() > 0
                                && view.getFirstVisiblePosition() == 0
                                && view.getChildAt(0).getTop() >= view.getPaddingTop()) {
                            //reach top
                            OrderPagerAdapter.this.refreshLayout.setEnabled(true);
                        } else {
                            OrderPagerAdapter.this.refreshLayout.setEnabled(false);
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });
            }

            // The page object is the ListView itself, which is why isViewFromObject compares by
            // identity.
            container.addView(listViews[position]);
            return listViews[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the ListView and its adapter stay in the arrays for the next
            // instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return titles != null ? titles.length : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        /**
         * Keeps a reference to the list, empties every adapter that exists, adds each order to tab
         * 0 and also to the one tab whose OrderState value matches its state, then refreshes them
         * all. An order whose state matches none of the four values appears only in tab 0. A null
         * list instead passes null to each existing adapter's setOrders.
         */
        public void setOrders(List<Order> orders) {
            this.orders = orders;

            if (this.orders != null) {

                for (int i = 0; i < adapters.length; i++) {
                    if (adapters[i] != null) {
                        adapters[i].clear();
                    }
                }

                for (Order order : this.orders) {
                    //state all
                    if (adapters[0] != null) {
                        adapters[0].addOrder(order);
                    }

                    //submitted
                    if (order.state == OrderState.SUBMITTED.getValue()) {
                        if (adapters[1] != null) {
                            adapters[1].addOrder(order);
                        }
                    }

                    //shipped
                    else if (order.state == OrderState.DELIVERED.getValue()) {
                        if (adapters[2] != null) {
                            adapters[2].addOrder(order);
                        }
                    }

                    //completed
                    else if (order.state == OrderState.COMPLETED.getValue()) {
                        if (adapters[3] != null) {
                            adapters[3].addOrder(order);
                        }
                    }

                    //cancelled
                    else if (order.state == OrderState.CANCELLED.getValue()) {
                        if (adapters[4] != null) {
                            adapters[4].addOrder(order);
                        }
                    }
                }

                for (int i = 0; i < adapters.length; i++) {
                    if (adapters[i] != null) {
                        adapters[i].notifyDataSetChanged();
                    }
                }

            } else {

                for (int i = 0; i < adapters.length; i++) {
                    if (adapters[i] != null) {
                        adapters[i].setOrders((List<Order>) null);
                    }
                }

            }
        }

        /**
         * Returns the same list passed to setOrders, or null before any load has succeeded.
         */
        public List<Order> getOrders() {
            return orders;
        }

    }

}

/*
 * Shows orders in a tabbed pager with one list per tab, and fetches them from the order web
 * service 20 at a time, choosing the request by the admin flag and the account role. Bus events
 * from list rows and other screens drive loading more, cancelling, releasing, restoring,
 * duplicating, viewing and searching orders. Each of these actions confirms in a dialog where it
 * has one, calls the API, and then reloads or redraws the current tab. Per-tab state sits in
 * parallel arrays sized to the adapter's tab count: the last loaded page, the saved search filters
 * and whether a first load is still pending. The fragment itself listens on the bus only while
 * resumed, while a separate listener object stays registered from onCreate to onDestroy.
 */
package com.bralevex.app.order_v2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.utils.DisplayUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order_v2.DeleteOrderBody;
import com.bralevex.app.webservice.order_v2.Order;
import com.bralevex.app.webservice.order_v2.OrderIdBody;
import com.bralevex.app.widget.CustomViewPager;
import com.bralevex.app.widget.LoadingDialog;
import com.wang.avi.AVLoadingIndicatorView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

/**
 * 訂單頁
 */
public class OrderListFragment extends android.support.v4.app.Fragment implements ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Tag for the logcat lines this class writes.
     */
    public static final String TAG = OrderListFragment.class.getSimpleName();

    private CustomViewPager viewPager;
    /**
     * Owns each tab's list view, search text and rows; its tab count sizes the per-tab arrays.
     */
    private OrderPagerAdapter pagerAdapter;

    /**
     * When true, loads go to the admin search endpoint and the three-tab layout is used; set
     * through setAdmin.
     */
    private boolean isAdmin;
    /**
     * True until the first load ends; setLoading uses it to skip the refresh spinner on that load
     * and to enable pull to refresh once it finishes.
     */
    private boolean firstRefresh = true;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Default spinner offsets, read once from the layout and reapplied on page changes and after
     * loads.
     */
    private int refreshStartOffset;
    private int refreshEndOffset;
    private AVLoadingIndicatorView loadingIndicator;
    private LoadingDialog loadingDialog;
    /**
     * Index of the selected page; loads, actions and search results target it.
     */
    private int currentTab;
    /**
     * Per tab, the last page index whose response held at least one order; load more asks for this
     * value plus one. Each entry starts at 0.
     */
    private int[] loadedPages;
    /**
     * Per tab, the filters returned by the search screen, or null until a search has been made on
     * that tab.
     */
    private OrderParcel[] searchParams;
    /**
     * Latest list request, held so onDestroy can cancel it; each new load replaces the reference.
     */
    private Call<BaseResponse<List<Order>>> orderCall;
    /**
     * Per tab, true until the tab's first load on selection.
     */
    private boolean[] pendingLoad;

    /**
     * Subscribed from onCreate to onDestroy: orders are created on screens that pause this one.
     */
    private final Object orderCreatedListener = new Object() {
        @Subscribe
        public void onOrderCreated(OrderPlaceholder event) {
            OrderListFragment.this.onOrderCreated(event);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusType.DEFAULT.getBus().register(orderCreatedListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Row actions, load more and search clicks reach the fragment only between onResume and
        // onPause.
        BusType.DEFAULT.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusType.DEFAULT.getBus().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the container is not used.
        View view = inflater.inflate(R.layout.fragment_order_list, null);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(this);
        // Stays disabled until the first load ends in setLoading or a list is found at its top in
        // onPageSelected.
        refreshLayout.setEnabled(false);
        refreshStartOffset = refreshLayout.getProgressViewStartOffset();
        refreshEndOffset = refreshLayout.getProgressViewEndOffset();

        viewPager = (CustomViewPager) view.findViewById(R.id.view_pager);

        // The list header height defaults to 8dp, and the "list_view_header_height" argument can
        // replace it.
        int headerHeight = DisplayUtils.dpToPx(getContext(), 8.0F);
        if (getArguments() != null) {
            headerHeight = getArguments().getInt("list_view_header_height", headerHeight);
        }
        // Non-admin users whose role is not 0 get four tabs (processing, processed, cancelled,
        // completed). Admins and role 0 get three (orders, cancelled, completed). The tab index
        // itself is passed as the first argument of every list call, and viewOrderDetail relies on
        // these positions.
        pagerAdapter = new OrderPagerAdapter(getContext(),
                !isAdmin && AccountSession.INSTANCE.getRole() != 0 ?
                        new String[] {
                                getString(R.string.order_v2_state_processing),
                                getString(R.string.order_v2_state_processed),
                                getString(R.string.order_v2_state_cancelled),
                                getString(R.string.order_v2_state_completed)
                        } :
                        new String[] {
                            getString(R.string.order),
                            getString(R.string.order_v2_state_cancelled),
                            getString(R.string.order_v2_state_completed)
                        },
                refreshLayout,
                refreshStartOffset,
                refreshEndOffset,
                headerHeight
        );
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);
        // All per-tab arrays have the adapter's count, 4 or 3 as chosen above.
        loadedPages = new int[pagerAdapter.getCount()];
        pendingLoad = new boolean[pagerAdapter.getCount()];
        searchParams = new OrderParcel[pagerAdapter.getCount()];
        // Every tab starts pending. Tab 0 is loaded by reload instead, and onPageSelected only
        // checks tabs after the first.
        for (int i = 0; i < pendingLoad.length; i++) {
            pendingLoad[i] = true;
        }

        if (getArguments() != null) {
            // A positive "top_padding" argument sets the top padding to the toolbar height plus
            // 26dp minus that argument. For example, a 168px toolbar, 26dp as 78px and an argument
            // of 40 give 206px. Zero or less keeps the layout's padding.
            int topPadding = getArguments().getInt("top_padding", 0);
            if (topPadding > 0) {
                view.setPadding(view.getPaddingLeft(),
                        getContext().getResources().getDimensionPixelSize(R.dimen.tool_bar_size) + DisplayUtils.dpToPx(getContext(), 26.0F) - topPadding,
                        view.getPaddingRight(), view.getPaddingBottom());
            }
        }

        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        // The indicator stays up until the first list response or failure hides it.
        loadingIndicator.show();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadingDialog = LoadingDialog.createLoadingDialog(getContext());
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        // Attaches the pager to the host's tab bar; any other host gets no tab bar.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getTopTabBar().setupWithViewPager(viewPager);
        }
        else if (getActivity() instanceof AdminOrderListActivity) {
            ((AdminOrderListActivity) getActivity()).getTabBar().setupWithViewPager(viewPager);
        }
        // The first load of the current tab runs 100 ms later on the UI thread, posted through the
        // loading indicator.
        loadingIndicator.postDelayed(() -> {
            reload();
        }, 100);
    }

    private void reload() {
        // Replaces the current tab's rows with page 0.
        loadOrders(false, currentTab, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the list request is tracked and cancelled here; the action calls have no reference
        // and run on.
        if (orderCall != null) {
            orderCall.cancel();
            orderCall = null;
        }
        loadingIndicator.hide();
        // Releases the listener registered in onCreate, so it lives exactly as long as the
        // fragment.
        BusType.DEFAULT.getBus().unregister(orderCreatedListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 is the one onSearchOrderClicked uses. The returned filters are stored for
        // the current tab only, so each tab keeps its own search.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            OrderParcel searchParams = data.getParcelableExtra("search_params");
            this.searchParams[currentTab] = searchParams;

            // Joins the non-empty values with spaces and then drops one trailing space. For
            // example, first "A" with the other two empty builds "A " and ends as "A". With all
            // three empty, the tab's search text falls back to the search label.
            StringBuilder text = new StringBuilder();
            if (!TextUtils.isEmpty(searchParams.firstValue)) {
                text.append(searchParams.firstValue);
                text.append(" ");
            }
            if (!TextUtils.isEmpty(searchParams.secondValue)) {
                text.append(searchParams.secondValue);
                text.append(" ");
            }
            if (!TextUtils.isEmpty(searchParams.thirdValue)) {
                text.append(searchParams.thirdValue);
            }
            if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
                text.deleteCharAt(text.length() - 1);
            }

            TextView searchText = pagerAdapter.getSearchText(currentTab);
            if (text.length() > 0) {
                searchText.setText(text.toString());
            }
            else {
                searchText.setText(R.string.search);
            }

            // Reloads page 0 of the tab with the new filters, replacing its rows.
            loadOrders(false, currentTab, 0);
        }
    }

    @Override
    public void onRefresh() {
        // Pull to refresh replaces the current tab's rows with page 0.
        loadOrders(false, currentTab, 0);
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageSelected(int position) {
        // Pull to refresh is enabled only when the new tab's list has rows, shows its first row,
        // and that row's top is not above the list's top padding, meaning the list is scrolled to
        // its top.
        refreshLayout.setProgressViewOffset(false, refreshStartOffset, refreshEndOffset);
        if (pagerAdapter.getListView(position).getChildCount() > 0 &&
            pagerAdapter.getListView(position).getFirstVisiblePosition() == 0 &&
            pagerAdapter.getListView(position).getChildAt(0).getTop() >= pagerAdapter.getListView(position).getPaddingTop()
        ) {
            refreshLayout.setEnabled(true);
        }
        else {
            refreshLayout.setEnabled(false);
        }

        currentTab = position;
        // Tabs after the first are loaded the first time they are selected
        if (position > 0 && pendingLoad[position]) {
            pendingLoad[position] = false;
            // Turns off the tab's row actions through the adapter before its first request starts.
            pagerAdapter.setActionsEnabled(position, false);
            loadOrders(false, position, 0);
        }
    }

    @Override
    public void onPageScrolled(int state, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * onCreateView reads this to pick the tab titles, so set it before the view is created;
     * loadOrders reads it on every call.
     */
    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    private void setLoading(boolean loading) {
        if (loading) {
            // Locking page swipes while a request runs keeps currentTab on the loaded tab until
            // the response arrives.
            viewPager.setScrollable(false);
            // The first load shows the loading indicator instead of the refresh spinner
            if (!firstRefresh) {
                refreshLayout.setRefreshing(true);
            }
        }
        else {
            viewPager.setScrollable(true);
            // After the first completed load, pull to refresh is simply enabled and the flag is
            // cleared. Later loads stop the spinner and check again, as onPageSelected does,
            // whether the current list is at its top.
            if (firstRefresh) {
                refreshLayout.setEnabled(true);
                firstRefresh = false;
            }
            else {
                refreshLayout.setRefreshing(false);
                refreshLayout.setProgressViewOffset(false, refreshStartOffset, refreshEndOffset);
                if (pagerAdapter.getListView(currentTab).getChildCount() > 0 &&
                    pagerAdapter.getListView(currentTab).getFirstVisiblePosition() == 0 &&
                    pagerAdapter.getListView(currentTab).getChildAt(0).getTop() >= pagerAdapter.getListView(currentTab).getPaddingTop()
                ) {
                    refreshLayout.setEnabled(true);
                }
                else {
                    refreshLayout.setEnabled(false);
                }
            }
        }
    }

    /**
     * Sends the order id and the typed reason to the delete endpoint behind the modal dialog. On
     * success it reloads page 0 of the current tab; when the server refuses, it shows the server's
     * msg text.
     */
    private void deleteOrder(long orderId, String cancelReason) {
        loadingDialog.show();

        DeleteOrderBody orderBody = new DeleteOrderBody();
        orderBody.orderId = orderId;
        orderBody.cancelReason = cancelReason;

        ApiClient.INSTANCE.getOrderV2Api().deleteOrder(orderBody)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        loadingDialog.dismiss();
                        // The dialog is dismissed first. A callback that arrives after the
                        // fragment has lost its context stops here without touching the UI.
                        if (getContext() == null) {
                            return;
                        }
                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().isSuccessful()) {
                                loadOrders(false, currentTab, 0);
                                Toast.makeText(getContext(), R.string.cancel_order_succeeded, Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(getContext(), response.body().msg, Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(response));
                            }
                        }
                        else {
                            Logger.common(LogFormatter.responseToString(response));
                            Toast.makeText(getContext(), R.string.order_v2_process_order_failed, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        loadingDialog.dismiss();
                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.order_v2_process_order_failed, Toast.LENGTH_SHORT).show();
                        }
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    /**
     * On success it sets the order's release field to 0 in place and redraws the current tab
     * without fetching again. Any failure shows the same message.
     */
    private void restoreOrderStatus(Order order) {
        loadingDialog.show();

        OrderIdBody orderBody = new OrderIdBody();
        orderBody.orderId = order.orderId;

        ApiClient.INSTANCE.getOrderV2Api().restoreOrder(orderBody).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                loadingDialog.dismiss();
                if (getContext() == null) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccessful()) {
                        order.release = 0;
                        pagerAdapter.refreshList(currentTab);
                        Toast.makeText(getContext(), R.string.order_v2_process_order_successfully, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Logger.common(LogFormatter.responseToString(response));
                        Toast.makeText(getContext(), R.string.order_v2_process_order_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Logger.common(LogFormatter.responseToString(response));
                    Toast.makeText(getContext(), R.string.order_v2_process_order_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                loadingDialog.dismiss();
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.order_v2_process_order_failed, Toast.LENGTH_SHORT).show();
                }
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * The same flow as restoreOrderStatus, but success sets release to 1 in place.
     */
    private void releaseOrderStatus(Order order) {
        loadingDialog.show();

        OrderIdBody orderBody = new OrderIdBody();
        orderBody.orderId = order.orderId;

        ApiClient.INSTANCE.getOrderV2Api().releaseOrder(orderBody).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                loadingDialog.dismiss();
                if (getContext() == null) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccessful()) {
                        order.release = 1;
                        pagerAdapter.refreshList(currentTab);
                        Toast.makeText(getContext(), R.string.order_v2_process_order_successfully, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Logger.common(LogFormatter.responseToString(response));
                        Toast.makeText(getContext(), R.string.order_v2_process_order_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Logger.common(LogFormatter.responseToString(response));
                    Toast.makeText(getContext(), R.string.order_v2_process_order_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                loadingDialog.dismiss();
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.order_v2_process_order_failed, Toast.LENGTH_SHORT).show();
                }
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Calls the duplicate endpoint with the order id and, on success, reloads page 0 of the
     * current tab so the new copy is fetched. Server or HTTP errors show the generic failure text,
     * and network failures show the network error text.
     */
    private void completeOrder(Order order) {
        loadingDialog.show();

        ApiClient.INSTANCE.getOrderV2Api()
                .duplicateOrder(new OrderIdBody(order.orderId))
                .enqueue(new Callback<BaseResponse<OrderIdBody>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<OrderIdBody>> call, Response<BaseResponse<OrderIdBody>> response) {
                        loadingDialog.dismiss();
                        if (getContext() == null) {
                            return;
                        }
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                            loadOrders(false, currentTab, 0);
                            Toast.makeText(getContext(), R.string.order_v2_process_order_successfully, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Logger.common(LogFormatter.responseToString(response));
                            Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<OrderIdBody>> call, Throwable t) {
                        loadingDialog.dismiss();
                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    /**
     * Fetches 20 orders for the given tab and page, where page 0 is the first. Admins use the
     * admin search and role 1 uses the user search, both with the tab's saved filters. Any other
     * role gets the plain list, with no filters. Each filter is passed as null when the tab has no
     * saved search or that value is empty.
     */
    private void loadOrders(boolean loadMore, int tab, int page) {
        setLoading(true);
        if (isAdmin) {
            orderCall = ApiClient.INSTANCE.getOrderV2Api()
                    .searchAdminOrders(tab, page, 20,
                            searchParams[tab] != null && !TextUtils.isEmpty(searchParams[tab].firstValue) ? searchParams[tab].firstValue : null,
                            searchParams[tab] != null && !TextUtils.isEmpty(searchParams[tab].secondValue) ? searchParams[tab].secondValue : null,
                            searchParams[tab] != null && !TextUtils.isEmpty(searchParams[tab].thirdValue) ? searchParams[tab].thirdValue : null);
        }
        else {
            if (AccountSession.INSTANCE.getRole() == 1) {
                orderCall = ApiClient.INSTANCE.getOrderV2Api()
                        .searchOrders(tab, page, 20,
                                searchParams[tab] != null && !TextUtils.isEmpty(searchParams[tab].firstValue) ? searchParams[tab].firstValue : null,
                                searchParams[tab] != null && !TextUtils.isEmpty(searchParams[tab].secondValue) ? searchParams[tab].secondValue : null,
                                searchParams[tab] != null && !TextUtils.isEmpty(searchParams[tab].thirdValue) ? searchParams[tab].thirdValue : null);
            }
            else {
                orderCall = ApiClient.INSTANCE.getOrderV2Api().getOrders(tab, page, 20);
            }
        }
        // The callback uses the captured tab and page, so results land on the tab that was
        // requested.
        orderCall.enqueue(new Callback<BaseResponse<List<Order>>>() {
            @Override
            public void onResponse(Call<BaseResponse<List<Order>>> call, Response<BaseResponse<List<Order>>> response) {
                loadingIndicator.hide();
                setLoading(false);
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    List<Order> orders = response.body().value;
                    // Only non-empty pages advance loadedPages. For example, with pages 0 and 1
                    // loaded and page 2 empty, the next load more asks for page 2 again.
                    if (orders.size() > 0) {
                        loadedPages[tab] = page;
                    }
                    if (loadMore) {
                        pagerAdapter.appendOrders(tab, orders);
                    }
                    else {
                        pagerAdapter.setOrders(tab, orders);
                        // An empty first page still enables pull to refresh, so the user can
                        // reload an empty tab.
                        if (orders.size() == 0) {
                            refreshLayout.setEnabled(true);
                        }
                    }
                }
                else {
                    // A failed load more clears the adapter's loading state on that tab. A failed
                    // reload keeps the rows already shown.
                    if (loadMore) {
                        pagerAdapter.clearLoading(tab);
                    }
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<List<Order>>> call, Throwable t) {
                loadingIndicator.hide();
                setLoading(false);
                if (loadMore) {
                    pagerAdapter.clearLoading(tab);
                }
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }



    @Subscribe
    public void onLoadMore(LoadMoreEvent event) {
        // Appends the page after the last non-empty one on the current tab.
        loadOrders(true, currentTab, loadedPages[currentTab] + 1);
    }

    @Subscribe
    public void onOrderCreated(OrderPlaceholder event) {
        // Reloads page 0 of the first tab, whichever tab is selected.
        loadOrders(false, 0, 0);
    }

    @Subscribe
    public void cancelOrder(OrderBean order) {
        Log.i(TAG, "cancelOrder = " + order.getOrder().orderId);

        // The dialog holds a text field for the reason. Its text is read only when Yes is pressed
        // and may be empty.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_cancel_order, null);
        EditText editText = (EditText) view.findViewById(R.id.edit_text);
        new android.support.v7.app.AlertDialog.Builder(getContext())
                .setTitle(R.string.cancel_order)
                .setMessage(R.string.confirm_cancel_order)
                .setView(view)
                .setNegativeButton(R.string.alert_no, null)
                .setPositiveButton(R.string.alert_yes, (dialog, which) -> confirmCancel(order, editText, dialog, which))
                .show();
    }

    private void confirmCancel(OrderBean order, EditText editText, DialogInterface dialog, int which) {
        deleteOrder(order.getOrder().orderId, editText.getText().toString());
    }

    @Subscribe
    public void releaseOrder(OrderDeleteEvent order) {
        // Acts only while the first tab is selected; on any other tab the event is ignored.
        if (currentTab == 0) {
            new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.order_v2_release_order_tip))
                    .setTitle(getString(R.string.order_v2_release_order))
                    .setPositiveButton(R.string.alert_confirm, (dialog, which) -> confirmRelease(order, dialog, which))
                    .setNegativeButton(R.string.alert_cancel, null)
                    .show();
        }
    }

    private void confirmRelease(OrderDeleteEvent order, DialogInterface dialog, int which) {
        releaseOrderStatus(order.order);
    }

    @Subscribe
    public void restoreOrder(OrderRevokeEvent order) {
        // Like releaseOrder, this acts only on the first tab.
        if (currentTab == 0) {
            new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.order_v2_restore_order_tip))
                    .setTitle(getString(R.string.order_v2_restore_order))
                    .setPositiveButton(R.string.alert_confirm, (dialog, which) -> confirmRestore(order, dialog, which))
                    .setNegativeButton(R.string.alert_cancel, null)
                    .show();
        }
    }

    private void confirmRestore(OrderRevokeEvent order, DialogInterface dialog, int which) {
        restoreOrderStatus(order.order);
    }

    @Subscribe
    public void duplicationOrder(OrderInfo order) {
        // Unlike release and restore, this confirms on any tab.
        new android.support.v7.app.AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.order_v2_duplicate_order_tip))
                .setTitle(getString(R.string.order_v2_duplicate_order))
                .setPositiveButton(R.string.alert_yes, (dialog, which) -> confirmDuplicate(order, dialog, which))
                .setNegativeButton(R.string.alert_no, null)
                .show();
    }

    private void confirmDuplicate(OrderInfo order, DialogInterface dialog, int which) {
        completeOrder(order.getOrder());
    }

    @Subscribe
    public void viewOrderDetail(OrderWrapper order) {
        Log.i(TAG, "viewOrderDetail = " + order.getOrder().orderId);
        // The detail screen always gets the order id; the extras below are added only for the
        // cancelled and completed tabs.
        Intent i = new Intent(getContext(), OrderDetailActivity.class);
        i.putExtra("order_id", order.getOrder().orderId);
        // Marks the detail as cancelled when the current tab is the cancelled tab for this role:
        // tab 2 for role 1 (tab 1 in the three-tab admin list), tab 1 for role 0.
        if ((AccountSession.INSTANCE.getRole() == 1 && currentTab == (isAdmin ? 1 : 2))
                || (AccountSession.INSTANCE.getRole() == 0 && currentTab == 1)) {
            i.putExtra("for_process_order", 2);
            i.putExtra("cancelled", true);
        }
        else if (AccountSession.INSTANCE.getRole() == 1 && currentTab == (isAdmin ? 2 : 3)) {
            i.putExtra("for_process_order", 2);
            i.putExtra("completed", true);
        }
        // Started from the context rather than for a result, so nothing returns to
        // onActivityResult.
        getContext().startActivity(i);
    }

    @Subscribe
    public void onSearchOrderClicked(SearchClickEvent event) {
        Intent i = new Intent(getActivity(), SearchOrderActivity.class);
        // Request code 2 links the search screen's result to onActivityResult.
        startActivityForResult(i, 2);
    }
}

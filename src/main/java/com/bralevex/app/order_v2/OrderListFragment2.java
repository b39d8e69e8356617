/*
 * Shows orders in four status tabs inside a ViewPager wrapped by a SwipeRefreshLayout. Each tab
 * index is sent to the server as the order status. loadOrders fetches pages of 20 through Retrofit
 * and either replaces or appends a tab's list in UserOrderPagerAdapter, keeping the last non-empty
 * page per tab in pageNumbers. setLoading locks paging during a request and enables
 * pull-to-refresh only when the current list is scrolled to its top. The fragment stays registered
 * on the default bus from onCreate to onDestroy, reacting to load-more, order-created and
 * customer-selected events.
 */
package com.bralevex.app.order_v2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.utils.DisplayUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order_v2.UserOrderByTimestamp;
import com.bralevex.app.widget.CustomViewPager;
import com.bralevex.app.widget.LoadingDialog;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

public class OrderListFragment2 extends android.support.v4.app.Fragment implements ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener {
	public static final String TAG = "q";
	/**
	 * Indexed by tab, and so by status; holds the last page that returned orders, which the next
	 * load-more request increments.
	 */
	private int[] pageNumbers;
	/**
	 * True means the tab has not been fetched yet; onPageSelected clears it on the first visit.
	 * Tab 0 is fetched by refresh, and its flag is never read.
	 */
	private boolean[] pageLoaded;

	private SwipeRefreshLayout viewPagerWrapper;
	private CustomViewPager viewPager;
	private UserOrderPagerAdapter adapter;
	private int currentTab;

	private LoadingDialog loadingDialog;
	private AVLoadingIndicatorView loadingIndicator;
	/**
	 * Only the most recent request is kept here, so onDestroy can cancel it.
	 */
	private retrofit2.Call<BaseResponse<List<UserOrderByTimestamp>>> ordersCall;

	private int progressStartOffset;
	private int progressEndOffset;
	/**
	 * While true, a load shows loadingIndicator instead of the refresh spinner; it turns false
	 * once the first response or failure arrives.
	 */
	private boolean firstLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BusType.DEFAULT.getBus().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order_list, null);
		viewPagerWrapper = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
		viewPagerWrapper.setColorSchemeResources(
				R.color.colorPrimary,
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light
		);
		viewPagerWrapper.setOnRefreshListener(this);
		// Pull-to-refresh stays off until the first load ends, when setLoading turns it on.
		viewPagerWrapper.setEnabled(false);
		// Saved so later calls can put the spinner back at its starting offsets.
		progressStartOffset = viewPagerWrapper.getProgressViewStartOffset();
		progressEndOffset = viewPagerWrapper.getProgressViewEndOffset();

		viewPager = (CustomViewPager) view.findViewById(R.id.view_pager);
		String[] titles = new String[]{
				getString(R.string.order_v2_state_processing),
				getString(R.string.order_v2_state_processed),
				getString(R.string.order_v2_state_cancelled),
				getString(R.string.order_v2_state_completed)
		};

		// Default list header height of 8 dp, replaced by the list_view_header_height argument
		// when one is given.
		int listViewHeaderHeight = DisplayUtils.dpToPx(getContext(), 8.0F);
		if (getArguments() != null) {
			listViewHeaderHeight = getArguments().getInt("list_view_header_height", DisplayUtils.dpToPx(getContext(), 8.0F));
		}
		adapter = new UserOrderPagerAdapter(getContext(), titles, viewPagerWrapper, progressStartOffset, progressEndOffset, listViewHeaderHeight);
		viewPager.addOnPageChangeListener(this);
		viewPager.setAdapter(adapter);
		pageNumbers = new int[adapter.getCount()];
		pageLoaded = new boolean[adapter.getCount()];
		for (int i = 0; i < pageLoaded.length; i++)
			pageLoaded[i] = true;

		if (getArguments() != null) {
			int topPadding = getArguments().getInt("top_padding", 0);
			// Top padding becomes toolbar height plus 26 dp minus the argument; for example, a 168
			// px toolbar, 26 dp at 78 px and top_padding 100 give 146 px. A value of 0 or less
			// leaves the inflated padding.
			if (topPadding > 0)
				view.setPadding(
						view.getPaddingLeft(),
						getContext().getResources().getDimensionPixelSize(R.dimen.tool_bar_size) + DisplayUtils.dpToPx(getContext(), 26.0F) - topPadding,
						view.getPaddingRight(),
						view.getPaddingBottom()
				);
		}
		loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
		loadingIndicator.show();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadingDialog = LoadingDialog.createLoadingDialog(getContext());
		loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

		// Only these two host activities get a tab bar attached; any other host shows the pager
		// without one.
		if (getActivity() instanceof MainActivity)
			((MainActivity) getActivity()).getTopTabBar().setupWithViewPager(viewPager);
		else if (getActivity() instanceof AdminOrderListActivity)
			((AdminOrderListActivity) getActivity()).getTabBar().setupWithViewPager(viewPager);
		// The first fetch is posted 100 ms later instead of running inline; currentTab starts at
		// 0, so this loads the first tab.
		loadingIndicator.postDelayed(this::refresh, 100);
	}

	private void refresh() {
		loadOrders(false, currentTab, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (ordersCall != null) {
			ordersCall.cancel();
			ordersCall = null;
		}
		loadingIndicator.hide();
		BusType.DEFAULT.getBus().unregister(this);
	}

	@Override
	public void onRefresh() {
		loadOrders(false, currentTab, 0);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		viewPagerWrapper.setProgressViewOffset(false, progressStartOffset, progressEndOffset);
		// Pull-to-refresh is allowed only when the shown list is at its top: it has rows, the
		// first visible row is position 0, and that row's top is not above the list's top padding.
		// For example, a top of 8 with padding 8 enables it, and a top of -3 disables it.
		if (adapter.getListView(position).getChildCount() > 0 &&
				adapter.getListView(position).getFirstVisiblePosition() == 0 &&
				adapter.getListView(position).getChildAt(0).getTop() >= adapter.getListView(position).getPaddingTop())
			viewPagerWrapper.setEnabled(true);
		else
			viewPagerWrapper.setEnabled(false);
		currentTab = position;
		// Tabs after the first one load their orders the first time they are selected
		if (position > 0 && pageLoaded[position]) {
			pageLoaded[position] = false;
			loadOrders(false, position, 0);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	private void setLoading(boolean loading) {
		if (loading) {
			// Paging is locked during a request so the tab cannot change before the response
			// arrives; on finish, the same top-of-list check runs for currentTab.
			viewPager.setScrollable(false);
			if (!firstLoad) {
				viewPagerWrapper.setRefreshing(true);
			}
		} else {
			viewPager.setScrollable(true);
			if (firstLoad) {
				viewPagerWrapper.setEnabled(true);
				firstLoad = false;
			} else {
				viewPagerWrapper.setRefreshing(false);
				viewPagerWrapper.setProgressViewOffset(false, progressStartOffset, progressEndOffset);
				if (adapter.getListView(currentTab).getChildCount() > 0 &&
						adapter.getListView(currentTab).getFirstVisiblePosition() == 0 &&
						adapter.getListView(currentTab).getChildAt(0).getTop() >= adapter.getListView(currentTab).getPaddingTop())
					viewPagerWrapper.setEnabled(true);
				else
					viewPagerWrapper.setEnabled(false);
			}
		}
	}

	/**
	 * appendRequest chooses append or replace, status is the tab index used for both the request
	 * and the adapter, and page counts from 0 with 20 orders per page. The callback captures these
	 * values, so it updates the tab the request was made for.
	 */
	private void loadOrders(boolean appendRequest, int status, int page) {
		setLoading(true);
		ordersCall = ApiClient.INSTANCE.getOrderV2Api().getUserOrders(status, page, 20);
		ordersCall.enqueue(new retrofit2.Callback<BaseResponse<List<UserOrderByTimestamp>>>() {
			@Override
			public void onResponse(retrofit2.Call<BaseResponse<List<UserOrderByTimestamp>>> call, retrofit2.Response<BaseResponse<List<UserOrderByTimestamp>>> response) {
				loadingIndicator.hide();
				setLoading(false);
				if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
					List<UserOrderByTimestamp> orders = response.body().value;
					// The page number advances only on a non-empty page. With pageNumbers[1] at 2,
					// load-more asks for page 3; if that returns nothing, the counter stays 2 and
					// the next load-more asks for 3 again.
					if (orders.size() > 0)
						pageNumbers[status] = page;
					if (appendRequest)
						adapter.appendOrders(status, orders);
					else {
						adapter.setOrders(status, orders);
						// An empty list has no rows that could pass the top-of-list check in
						// setLoading, so pull-to-refresh is enabled here to allow another try.
						if (orders.size() == 0)
							viewPagerWrapper.setEnabled(true);
					}
				} else {
					// Lets the adapter end the pending append for that tab when the server rejects
					// the request.
					if (appendRequest)
						adapter.clearLoading(status);
					Logger.common(LogFormatter.responseToString(response));
				}
			}

			@Override
			public void onFailure(retrofit2.Call<BaseResponse<List<UserOrderByTimestamp>>> call, Throwable t) {
				// The only cancel happens in onDestroy, so a cancelled call returns before
				// touching views or showing a toast.
				if (call.isCanceled())
					return;
				loadingIndicator.hide();
				setLoading(false);
				if (appendRequest)
					adapter.clearLoading(status);
				Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
				Logger.common(LogFormatter.stackTraceToString(t));
			}
		});
	}

	@com.squareup.otto.Subscribe
	public void onLoadMore(LoadMoreEvent event) {
		// Requests the page after the last non-empty one for the tab on screen.
		loadOrders(true, this.currentTab, pageNumbers[this.currentTab] + 1);
	}

	@com.squareup.otto.Subscribe
	public void onOrderCreated(OrderPlaceholder placeholder) {
		// A new order reloads the first page of tab 0, whatever tab is showing.
		loadOrders(false, 0, 0);
	}

	@com.squareup.otto.Subscribe
	public void viewUserOrderList(CustomerSelectedEvent event) {
		Intent intent = new Intent(getContext(), SingleStateOrderListActivity.class);
		// The current tab index is passed as the status, so the opened list shows the same state
		// for that customer.
		intent.putExtra("status", currentTab);
		intent.putExtra("customer_uid", event.customerUid);
		startActivity(intent);
	}
}

/*
 * Shows the orders of one status for one customer as a paged list with pull-to-refresh, and turns
 * bus events from the list rows into confirmation dialogs and order API calls. onCreate reads the
 * status and customer uid from the intent, builds the views, registers on the default bus and
 * schedules the load of page 0. loadOrders fetches 20 orders per page and either replaces or
 * appends the adapter's content. The scroll listener and the request callbacks share loadingMore,
 * initialLoad and currentPage to decide when the swipe gesture is allowed and when the next page
 * is requested. Cancel, release, restore and duplicate actions each show a dialog, then send a
 * request behind a LoadingDialog, and either reload page 0 or update the order in place.
 */
package com.bralevex.app.order_v2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.utils.DisplayUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order_v2.DeleteOrderBody;
import com.bralevex.app.webservice.order_v2.Order;
import com.bralevex.app.webservice.order_v2.OrderIdBody;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

public class SingleStateOrderListActivity extends BaseActivity
    implements SwipeRefreshLayout.OnRefreshListener {
  public static final String TAG = "SingleStateOrderListActivity";

  private SwipeRefreshLayout refreshLayout;
  /**
   * Spinner offsets captured at setup. A load-more moves the spinner to the bottom of the list,
   * and setRefreshState uses these values to put it back.
   */
  private int refreshStartOffset;
  private int refreshEndOffset;
  private ListView listView;
  private SellerOrderListAdapter adapter;
  private AVLoadingIndicatorView loadingIndicator;

  /**
   * True until the first load completes. While it is set, setRefreshState does not show the swipe
   * spinner, because loadingIndicator covers that first load.
   */
  private boolean initialLoad = true;
  /**
   * Set when a next-page request starts. It blocks the scroll listener from starting another one
   * until a callback or the delayed reset clears it.
   */
  private boolean loadingMore = false;
  /**
   * Last page that returned at least one order; the next-page request asks for currentPage + 1.
   */
  private int currentPage;

  /**
   * Order state from the "status" extra, 0 when the extra is absent. It picks the title, whether
   * row actions are enabled, and which extras the detail screen receives.
   */
  private int status;
  private long customerUid;

  /**
   * Latest list request, kept so onDestroy can cancel it; each loadOrders call overwrites it.
   */
  private retrofit2.Call<BaseResponse<List<Order>>> orderCall;
  private LoadingDialog loadingDialog;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_order_list_single_state);

    readExtras();
    initViews();

    BusType.DEFAULT.getBus()
        .register(this);
    // This must run after initViews, because that method assigns loadingIndicator. The
    // first page loads after a 100 ms delay.
    loadingIndicator.postDelayed(this::loadFirstPage, 100);
  }

  private void loadFirstPage() {
    loadOrders(false, 0);
  }

  /**
   * Missing extras give status 0 and customerUid 0.
   */
  private void readExtras() {
    status = getIntent().getIntExtra("status", 0);
    customerUid = getIntent().getLongExtra("customer_uid", 0);
  }

  private void initViews() {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    // A status outside 0 to 3 leaves the default title in place.
    switch (status) {
      case 0:
        setTitle(R.string.order_v2_state_processing);
        break;
      case 1:
        setTitle(R.string.order_v2_state_processed);
        break;
      case 2:
        setTitle(R.string.order_v2_state_cancelled);
        break;
      case 3:
        setTitle(R.string.order_v2_state_completed);
        break;
    }

    loadingDialog = LoadingDialog.createLoadingDialog(this);
    loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
    refreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
    refreshLayout.setOnRefreshListener(this);
    // Stays off until the first load finishes in setRefreshState; after that the scroll listener
    // toggles it.
    refreshLayout.setEnabled(false);
    refreshStartOffset = refreshLayout.getProgressViewStartOffset();
    refreshEndOffset = refreshLayout.getProgressViewEndOffset();

    listView = (ListView) findViewById(R.id.list_view);
    View dummyHeader = new View(this);
    // 8 dp spacer header. It sits at list position 0, so list positions run one ahead of adapter
    // positions, which the bottom-of-list check below depends on.
    dummyHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp2px(this, 8f)));
    listView.addHeaderView(dummyHeader);
    adapter = new SellerOrderListAdapter(this);
    // Row actions are only offered for status 0.
    adapter.setActionsEnabled(status == 0);
    listView.setAdapter(adapter);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // While the spinner is running, the enabled state is left alone so the refresh in progress
        // is not cut off.
        if (refreshLayout.isRefreshing()) {
          return;
        }
        if (absListView.getChildCount() > 0) {
          int firstVisibleItem = absListView.getFirstVisiblePosition();
          View firstView = absListView.getChildAt(0);
          int top = firstView.getTop();
          // Swipe refresh is allowed only when the first row is fully at the top; anywhere else a
          // downward drag must scroll the list instead.
          if (firstVisibleItem == 0 && top >= absListView.getPaddingTop()) {
            refreshLayout.setEnabled(true);
          } else {
            refreshLayout.setEnabled(false);
          }
        } else {
          refreshLayout.setEnabled(false);
        }
        // Reaching the bottom of the list loads the next page
        if (!loadingMore && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
            absListView.getLastVisiblePosition() == adapter.getCount()) {
          // Because of the header, the last order is at list position adapter.getCount(); with 20
          // orders the check fires when position 20 is visible after scrolling stops.
          loadingMore = true;
          int refreshStartOffset = SingleStateOrderListActivity.this.refreshStartOffset;
          // Moves the spinner near the bottom of the list: for a 1200 px list and an original end
          // offset of 128 px, the new end offset is 1072 px.
          int refreshEndOffset = absListView.getHeight() - SingleStateOrderListActivity.this.refreshEndOffset;
          refreshLayout.setProgressViewOffset(false, refreshStartOffset, refreshEndOffset);
          // Enabled here so the spinner can show even though the list is not at its top.
          refreshLayout.setEnabled(true);
          loadOrders(true, currentPage + 1);
        }
      }

      @Override
      public void onScroll(AbsListView absListView, int i, int i1, int i2) {}
    });
    loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.loading_indicator);
    loadingIndicator.show();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id != android.R.id.home) {
      return super.onOptionsItemSelected(item);
    } else {
      finish();
      return true;
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Cancelling makes onFailure return early through isCanceled, so no UI work runs after
    // destroy.
    if (orderCall != null) {
      orderCall.cancel();
      orderCall = null;
    }
    loadingIndicator.hide();
    BusType.DEFAULT.getBus()
        .unregister(this);
  }

  /**
   * A swipe reloads from page 0 and replaces the whole list.
   */
  @Override public void onRefresh() {
    loadOrders(false, 0);
  }

  /**
   * When a load starts, the spinner shows for every load except the first. When a load ends, the
   * first load only enables swipe and clears initialLoad; later loads stop the spinner and restore
   * the offsets that a load-more moved.
   */
  private void setRefreshState(boolean refreshing) {
    if (refreshing) {
      if (!initialLoad) {
        refreshLayout.setRefreshing(true);
      }
    } else {
      if (initialLoad) {
        refreshLayout.setEnabled(true);
        initialLoad = false;
      } else {
        refreshLayout.setRefreshing(false);
        refreshLayout.setProgressViewOffset(false, refreshStartOffset, refreshEndOffset);
      }
    }
  }

  /**
   * loadMoreRow picks append (true) or replace (false); page is zero-based with 20 orders per
   * page. Every response or uncancelled failure calls setRefreshState(false), balancing the call
   * made here.
   */
  private void loadOrders(boolean loadMoreRow, int page) {
    setRefreshState(true);
    orderCall = ApiClient.INSTANCE.getOrderV2Api()
        .queryOrders(customerUid, status, page, 20, null, null, null);
    orderCall.enqueue(new retrofit2.Callback<BaseResponse<List<Order>>>() {
      @Override
      public void onResponse(retrofit2.Call<BaseResponse<List<Order>>> call, retrofit2.Response<BaseResponse<List<Order>>> response) {
        loadingIndicator.hide();
        setRefreshState(false);
        if (response.isSuccessful() && response.body() != null && response.body()
            .isSuccessful()) {
          List<Order> orderList = response.body().value;
          // An empty page leaves currentPage unchanged, so the next page number stays where it
          // was.
          if (orderList.size() > 0) {
            SingleStateOrderListActivity.this.currentPage = page;
          }
          if (loadMoreRow) {
            adapter.appendOrders(orderList);
            // Scrolls by a fixed dimension over 100 ms so the newly appended rows come into view.
            listView.smoothScrollBy(getResources().getDimensionPixelSize(R.dimen.load_completion_move_distance), 100);
            if (orderList.size() > 0) {
              // Keeps loadingMore set for one more second, so the idle event after this scroll
              // cannot start another page at once. On an empty page it is not reset here, so
              // bottom scrolling requests nothing more until a replacing load clears it.
              refreshLayout.postDelayed(this::resetLoadingMore, 1000);
            }
          } else {
            // A replacing load also clears loadingMore, which turns paging back on after an empty
            // page.
            SingleStateOrderListActivity.this.loadingMore = false;
            adapter.setOrders(orderList);
          }
        } else if (loadMoreRow) {
          SingleStateOrderListActivity.this.loadingMore = false;
        }
      }

      private void resetLoadingMore() {
        SingleStateOrderListActivity.this.loadingMore = false;
      }

      @Override
      public void onFailure(retrofit2.Call<BaseResponse<List<Order>>> call, Throwable t) {
        // The only cancel is in onDestroy, so a cancelled call skips all UI work on the closing
        // activity.
        if (call.isCanceled()) {
          return;
        }
        loadingIndicator.hide();
        setRefreshState(false);
        if (loadMoreRow) {
          SingleStateOrderListActivity.this.loadingMore = false;
        }
        Toast.makeText(SingleStateOrderListActivity.this, R.string.network_error, Toast.LENGTH_SHORT)
            .show();
        Logger.common(LogFormatter.stackTraceToString(t));

      }
    });
  }

  /**
   * Opens the detail screen with the order id. Statuses 2 and 3 also pass for_process_order 2 and
   * a cancelled or completed flag; other statuses pass only the id.
   */
  @Subscribe public void viewOrderDetail(OrderWrapper orderWrapper) {
    Intent intent = new Intent(this, OrderDetailActivity.class);
    intent.putExtra("order_id", orderWrapper.getOrder().orderId);
    if (status == 2) {
      intent.putExtra("for_process_order", 2);
      intent.putExtra("cancelled", true);
    } else if (status == 3) {
      intent.putExtra("for_process_order", 2);
      intent.putExtra("completed", true);
    }
    startActivity(intent);
  }

  /**
   * Asks for confirmation in a dialog whose layout holds a text field; Yes sends the order id
   * together with whatever text was typed there.
   */
  @Subscribe public void cancelOrder(OrderBean orderBean) {
    Log.i(TAG, "cancelOrder = " + orderBean.getOrder().orderId);
    View cancelOrderView = LayoutInflater.from(this).inflate(R.layout.layout_cancel_order, null);
    EditText editText = (EditText) cancelOrderView.findViewById(R.id.edit_text);
    new AlertDialog.Builder(this).setTitle(R.string.cancel_order)
        .setMessage(R.string.confirm_cancel_order)
        .setView(cancelOrderView)
        .setNegativeButton(R.string.alert_no, null)
        .setPositiveButton(R.string.alert_yes, (dialogInterface, i) -> confirmCancelOrder(orderBean, editText, dialogInterface, i))
        .show();
  }

  private void confirmCancelOrder(OrderBean orderBean, EditText editText, DialogInterface dialogInterface, int i) {
    requestCancelOrder(orderBean.getOrder().orderId, editText.getText()
        .toString());
  }

  /**
   * Acts only while status is 0, the same status for which row actions are enabled.
   */
  @Subscribe public void releaseOrder(OrderDeleteEvent event) {
    if (status == 0) {
      new AlertDialog.Builder(this)
          .setMessage(getString(R.string.order_v2_release_order_tip))
          .setTitle(getString(R.string.order_v2_release_order))
          .setPositiveButton(R.string.alert_confirm, (dialog, which) -> confirmReleaseOrder(event, dialog, which))
          .setNegativeButton(R.string.alert_cancel, null)
          .show();
    }
  }

  /**
   * Calls requestRestoreOrder, which posts to the releaseOrder endpoint and sets the order's
   * release to 1.
   */
  private void confirmReleaseOrder(OrderDeleteEvent event, DialogInterface dialog, int which) {
    requestRestoreOrder(event.order);
  }

  @Subscribe public void restoreOrder(OrderRevokeEvent event) {
    if (status == 0) {
      new AlertDialog.Builder(this)
          .setMessage(getString(R.string.order_v2_restore_order_tip))
          .setTitle(getString(R.string.order_v2_restore_order))
          .setPositiveButton(R.string.alert_confirm, (dialog, which) -> confirmRestoreOrder(event, dialog, which))
          .setNegativeButton(R.string.alert_cancel, null)
          .show();
    }
  }

  /**
   * Calls requestReleaseOrder, which posts to the restoreOrder endpoint and sets the order's
   * release to 0.
   */
  private void confirmRestoreOrder(OrderRevokeEvent event, DialogInterface dialog, int which) {
    requestReleaseOrder(event.order);
  }

  /**
   * Unlike release and restore, this dialog is shown whatever the status is.
   */
  @Subscribe public void duplicationOrder(OrderInfo orderInfo) {
    new AlertDialog.Builder(this)
        .setMessage(getString(R.string.order_v2_duplicate_order_tip))
        .setTitle(getString(R.string.order_v2_duplicate_order))
        .setPositiveButton(R.string.alert_yes, (dialog, which) -> confirmDuplicateOrder(orderInfo, dialog, which))
        .setNegativeButton(R.string.alert_no, null)
        .show();
  }

  private void confirmDuplicateOrder(OrderInfo orderInfo, DialogInterface dialog, int which) {
    requestDuplicateOrder(orderInfo.getOrder());
  }

  /**
   * A successful body reloads page 0, so the cancelled order drops out of this list. A body that
   * reports failure shows its msg, and an HTTP error or empty body shows a generic failure toast.
   */
  private void requestCancelOrder(long orderId, String cancelReason) {
    loadingDialog.show();
    DeleteOrderBody deleteOrderBody = new DeleteOrderBody();
    deleteOrderBody.orderId = orderId;
    deleteOrderBody.cancelReason = cancelReason;
    ApiClient.INSTANCE.getOrderV2Api()
        .deleteOrder(deleteOrderBody)
        .enqueue(new retrofit2.Callback<BaseResponse>() {
          @Override
          public void onResponse(retrofit2.Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
            loadingDialog.dismiss();
            if (response.isSuccessful() && response.body() != null) {
              if (response.body()
                  .isSuccessful()) {
                loadOrders(false, 0);
                Toast.makeText(SingleStateOrderListActivity.this, R.string.cancel_order_succeeded, Toast.LENGTH_SHORT)
                    .show();
              } else {
                Toast.makeText(SingleStateOrderListActivity.this, response.body().msg, Toast.LENGTH_SHORT)
                    .show();
                Logger.common(LogFormatter.responseToString(response));
              }
            } else {
              Logger.common(LogFormatter.responseToString(response));
              Toast.makeText(SingleStateOrderListActivity.this, R.string.order_v2_process_order_failed, Toast.LENGTH_SHORT)
                  .show();
            }
          }

          @Override
          public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
            loadingDialog.dismiss();
            Toast.makeText(SingleStateOrderListActivity.this, R.string.network_error, Toast.LENGTH_SHORT)
                .show();
            Logger.common(LogFormatter.stackTraceToString(t));
          }
        });
  }

  /**
   * On success, changes the Order object that the adapter holds and redraws the rows instead of
   * reloading the list.
   */
  private void requestReleaseOrder(Order order) {
    loadingDialog.show();
    OrderIdBody orderIdBody = new OrderIdBody();
    orderIdBody.orderId = order.orderId;
    ApiClient.INSTANCE.getOrderV2Api()
        .restoreOrder(orderIdBody)
        .enqueue(new retrofit2.Callback<BaseResponse>() {
          @Override
          public void onResponse(retrofit2.Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
            loadingDialog.dismiss();
            if (response.isSuccessful() && response.body() != null && response.body()
                .isSuccessful()) {
              order.release = 0;
              adapter.notifyDataSetChanged();
              Toast.makeText(SingleStateOrderListActivity.this, R.string.order_v2_process_order_successfully, Toast.LENGTH_SHORT)
                  .show();
            } else {
              Logger.common(LogFormatter.responseToString(response));
              Toast.makeText(SingleStateOrderListActivity.this, R.string.order_v2_process_order_failed, Toast.LENGTH_SHORT)
                  .show();
            }
          }

          @Override
          public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
            loadingDialog.dismiss();
            Toast.makeText(SingleStateOrderListActivity.this, R.string.network_error, Toast.LENGTH_SHORT)
                .show();
            Logger.common(LogFormatter.stackTraceToString(t));
          }
        });
  }

  /**
   * Same pattern as requestReleaseOrder, but it calls the releaseOrder endpoint and sets release
   * to 1 on success.
   */
  private void requestRestoreOrder(Order order) {
    loadingDialog.show();
    OrderIdBody orderIdBody = new OrderIdBody();
    orderIdBody.orderId = order.orderId;
    ApiClient.INSTANCE.getOrderV2Api()
        .releaseOrder(orderIdBody)
        .enqueue(new retrofit2.Callback<BaseResponse>() {
          @Override
          public void onResponse(retrofit2.Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
            loadingDialog.dismiss();
            if (response.isSuccessful() && response.body() != null && response.body()
                .isSuccessful()) {
              order.release = 1;
              adapter.notifyDataSetChanged();
              Toast.makeText(SingleStateOrderListActivity.this, R.string.order_v2_process_order_successfully, Toast.LENGTH_SHORT)
                  .show();
            } else {
              Logger.common(LogFormatter.responseToString(response));
              Toast.makeText(SingleStateOrderListActivity.this, R.string.order_v2_process_order_failed, Toast.LENGTH_SHORT)
                  .show();
            }
          }

          @Override
          public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
            loadingDialog.dismiss();
            Toast.makeText(SingleStateOrderListActivity.this, R.string.network_error, Toast.LENGTH_SHORT)
                .show();
            Logger.common(LogFormatter.stackTraceToString(t));
          }
        });
  }

  /**
   * On success, reloads page 0 so the list reflects the server's state after the copy.
   */
  private void requestDuplicateOrder(Order order) {
    loadingDialog.show();
    ApiClient.INSTANCE.getOrderV2Api()
        .duplicateOrder(new OrderIdBody(order.orderId))
        .enqueue(new retrofit2.Callback<BaseResponse<OrderIdBody>>() {
          @Override
          public void onResponse(retrofit2.Call<BaseResponse<OrderIdBody>> call, retrofit2.Response<BaseResponse<OrderIdBody>> response) {
            loadingDialog.dismiss();
            if (response.isSuccessful() && response.body() != null && response.body()
                .isSuccessful()) {
              loadOrders(false, 0);
              Toast.makeText(SingleStateOrderListActivity.this, R.string.order_v2_process_order_successfully, Toast.LENGTH_SHORT)
                  .show();
            } else {
              Logger.common(LogFormatter.responseToString(response));
              Toast.makeText(SingleStateOrderListActivity.this, R.string.order_v2_process_order_failed, Toast.LENGTH_SHORT)
                  .show();
            }
          }

          @Override
          public void onFailure(retrofit2.Call<BaseResponse<OrderIdBody>> call, Throwable t) {
            loadingDialog.dismiss();
            Toast.makeText(SingleStateOrderListActivity.this, R.string.network_error, Toast.LENGTH_SHORT)
                .show();
            Logger.common(LogFormatter.stackTraceToString(t));
          }
        });
  }

}

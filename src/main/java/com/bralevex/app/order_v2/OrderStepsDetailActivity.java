/*
 * Shows an order's workflow as a vertical timeline of up to nine step rows, with pull-to-refresh.
 * After the order id and type extras are checked, one load runs as a chain of callbacks: the
 * order, then the step list for its type, then per-step designated times, start times and users,
 * then the user's permissions, and only then are the rows bound. The progress dialog opened at the
 * start of the chain is closed on any failure or when the permissions reply arrives. Each row
 * takes its date, highlight, user names and start time from the shared order and
 * designatedTimeInfo fields, and editable rows open the attachment screen for their step.
 */
package com.bralevex.app.order_v2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order_v2.Order;
import com.bralevex.app.webservice.order_v2.OrderStep;
import com.bralevex.app.webservice.order_v2.OrderStepDesignatedTimeInfo;
import com.bralevex.app.webservice.order_v2.Permissions;
import com.bralevex.app.webservice.user.AccountInfo;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;
import com.bralevex.app.widget.VerticalSwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrderStepsDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    public static String EXTRA_ORDER_ID = "order_id";
    public static String EXTRA_ORDER_TYPE = "order_type";
    public static String EXTRA_EDITABLE = "editable";

    /**
     * -1 marks a missing id; it is checked before any request is made.
     */
    private long orderId = -1;
    /**
     * Taken from the intent, not the server. It is used for validation, for the refresh guard and
     * to pick the name prefix in bindStepView. The server's order.orderType is what selects the
     * steps and permissions.
     */
    private int orderType = -1;
    private static String TAG = "OrderDetailActivity";

    /**
     * Set when loadOrder succeeds. Later links of the chain and bindStepView read it, and the
     * chain order ensures it is non-null before any row is bound.
     */
    private Order order = null;

    private LoadingDialog progressDialog;

    /**
     * Step definitions for the order's type. canEditStep uses its size, and setStepVisible indexes
     * it by list position.
     */
    private List<OrderStep> steps;
    private VerticalSwipeRefreshLayout refreshLayout;
    /**
     * Per-step data for step indexes 0 to 8. It stays null until its request succeeds, and the
     * getters below return 0 or "" while it is null.
     */
    private OrderStepDesignatedTimeInfo designatedTimeInfo;
    private Permissions permissions;

    /**
     * Nine row views fixed in the layout; slot i shows step index i.
     */
    private View[] stepViews;
    private String[] orderTypeNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_step_detail_v2);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Created once and reused, so each refresh shows and dismisses the same dialog.
        progressDialog = LoadingDialog.createLoadingDialog(this);

        initAndLoadOrder();
    }

    private void initAndLoadOrder() {
        refreshLayout = (VerticalSwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        refreshLayout.setScrollUpChild(scrollView);

        Intent intent = getIntent();
        if (intent != null) {
            // The -1 default keeps the sentinel when the extra is absent.
            orderId = intent.getLongExtra(EXTRA_ORDER_ID, -1);
        }

        // Returning here leaves stepViews null and skips loadOrder. The dialog's only button
        // finishes the activity, so no row is ever bound.
        if (orderId == -1) {
            //invalidate order id
            new AlertDialog.Builder(OrderStepsDetailActivity.this)
                    .setTitle(R.string.order_v2_invalidate_order_id)
                    .setNegativeButton(R.string.alert_confirm, (dialog, which) -> onInvalidOrderIdConfirmed(dialog, which)).show();
            return;
        }

        // The intent is known to be non-null here, because orderId would still be -1 otherwise.
        orderType = intent.getIntExtra(EXTRA_ORDER_TYPE, -1);
        if (orderType < 0) {
            //invalidate order type
            new AlertDialog.Builder(OrderStepsDetailActivity.this)
                    .setTitle(R.string.order_v2_invalidate_order_type)
                    .setNegativeButton(R.string.alert_confirm, (dialog, which) -> onInvalidOrderTypeConfirmed(dialog, which)).show();
            return;
        }

        // Nine slots, matching step0 to step8 in designatedTimeInfo.
        stepViews = new View[9];
        stepViews[0] = findViewById(R.id.order_step0_view);
        stepViews[1] = findViewById(R.id.order_step1_view);
        stepViews[2] = findViewById(R.id.order_step2_view);
        stepViews[3] = findViewById(R.id.order_step3_view);
        stepViews[4] = findViewById(R.id.order_step4_view);
        stepViews[5] = findViewById(R.id.order_step5_view);
        stepViews[6] = findViewById(R.id.order_step6_view);
        stepViews[7] = findViewById(R.id.order_step7_view);
        stepViews[8] = findViewById(R.id.order_step8_view);

        // bindStepView reads this array at orderType - 1, so type 1 maps to the first entry and
        // type 2 to the second.
        orderTypeNames = getResources().getStringArray(R.array.order_type);

        loadOrder(orderId);
    }

    private void onInvalidOrderIdConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private void onInvalidOrderTypeConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private void loadSteps(int orderType) {
        // The parameter hides the field; loadOrder passes the server's order.orderType here. This
        // is the second link of the chain.
        steps = OrderStepProvider.getInstance().getSteps(orderType);
        loadDesignatedTimeInfo(orderId);
    }

    /**
     * Joins the names of the users assigned to a step, each followed by a space, so users "A" and
     * "B" give "A B ". It returns "" when there is no info, no users, or a step outside 0 to 8,
     * and bindStepView then hides the names line.
     */
    private String getStepUserNames(int step, OrderStepDesignatedTimeInfo designatedTimeInfo) {
        if (designatedTimeInfo == null) {
            return "";
        }

        AccountInfo[] userInfos = null;

        switch (step) {
            case 0:
                userInfos = this.designatedTimeInfo.stepInfos.step0.users;
                break;
            case 1:
                userInfos = this.designatedTimeInfo.stepInfos.step1.users;
                break;
            case 2:
                userInfos = this.designatedTimeInfo.stepInfos.step2.users;
                break;
            case 3:
                userInfos = this.designatedTimeInfo.stepInfos.step3.users;
                break;
            case 4:
                userInfos = this.designatedTimeInfo.stepInfos.step4.users;
                break;
            case 5:
                userInfos = this.designatedTimeInfo.stepInfos.step5.users;
                break;
            case 6:
                userInfos = this.designatedTimeInfo.stepInfos.step6.users;
                break;
            case 7:
                userInfos = this.designatedTimeInfo.stepInfos.step7.users;
                break;
            case 8:
                userInfos = this.designatedTimeInfo.stepInfos.step8.users;
                break;
        }

        String names = "";

        if (userInfos != null) {
            for (int i = 0; i < userInfos.length; i++) {
                names += userInfos[i].name;
                names += " ";
            }
        }

        return names;
    }

    /**
     * Returns the step's start time, or 0 when there is no info or the step is outside 0 to 8.
     * bindStepView treats 0 as no start time and hides the third line.
     */
    private long getStepStartTime(int step) {
        if (designatedTimeInfo != null) {
            switch (step) {
                case 0:
                    return designatedTimeInfo.stepInfos.step0.startTime;
                case 1:
                    return designatedTimeInfo.stepInfos.step1.startTime;
                case 2:
                    return designatedTimeInfo.stepInfos.step2.startTime;
                case 3:
                    return designatedTimeInfo.stepInfos.step3.startTime;
                case 4:
                    return designatedTimeInfo.stepInfos.step4.startTime;
                case 5:
                    return designatedTimeInfo.stepInfos.step5.startTime;
                case 6:
                    return designatedTimeInfo.stepInfos.step6.startTime;
                case 7:
                    return designatedTimeInfo.stepInfos.step7.startTime;
                case 8:
                    return designatedTimeInfo.stepInfos.step8.startTime;
            }
        }

        return 0;
    }


    private void loadDesignatedTimeInfo(long orderId) {
        ApiClient.INSTANCE.getOrderV2Api().getOrderStepDesignatedTimeInfo(orderId)
                .enqueue(new retrofit2.Callback<BaseResponse<OrderStepDesignatedTimeInfo>>() {
                    @Override
                    public void onResponse(retrofit2.Call<BaseResponse<OrderStepDesignatedTimeInfo>> call, retrofit2.Response<BaseResponse<OrderStepDesignatedTimeInfo>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                            // Stored before loadPermissions is called, so it is already in place
                            // when updateStepViews binds the rows.
                            designatedTimeInfo = response.body().value;
                            // Uses the type from the server's order, which loadOrder stored
                            // earlier in the chain.
                            loadPermissions(order.orderType);
                        } else {
                            // A failure ends the chain, so the dialog has to be closed here; no
                            // later callback will close it.
                            progressDialog.dismiss();
                            Toast.makeText(OrderStepsDetailActivity.this, R.string.order_v2_fetch_order_failed, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<BaseResponse<OrderStepDesignatedTimeInfo>> call, Throwable t) {
                        progressDialog.dismiss();
                        Toast.makeText(OrderStepsDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    private void loadOrder(long orderId) {
        // Shown here and closed only by a failure branch or by the permissions reply.
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));
        progressDialog.show();
        ApiClient.INSTANCE.getOrderV2Api().getOrder(orderId).enqueue(new retrofit2.Callback<BaseResponse<Order>>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse<Order>> call, retrofit2.Response<BaseResponse<Order>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    Order order = response.body().value;
                    // Assigned to the field before loadSteps, so every later link and bindStepView
                    // can read it.
                    OrderStepsDetailActivity.this.order = order;
                    loadSteps(order.orderType);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(OrderStepsDetailActivity.this, R.string.order_v2_fetch_order_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse<Order>> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(OrderStepsDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void loadPermissions(int orderType) {
        ApiClient.INSTANCE.getOrderV2Api().getPermissions(AccountSession.INSTANCE.getUid(), orderType)
                .enqueue(new retrofit2.Callback<BaseResponse<Permissions>>() {
                    @Override
                    public void onResponse(retrofit2.Call<BaseResponse<Permissions>> call, retrofit2.Response<BaseResponse<Permissions>> response) {
                        // This is the last link, so the dialog is closed whatever the outcome.
                        progressDialog.dismiss();

                        if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                            OrderStepsDetailActivity.this.permissions = response.body().value;
                            // Rows are bound only here. If the permissions request fails, the rows
                            // stay as they were: the layout defaults on the first load, or the
                            // previous binding after a refresh.
                            updateStepViews();
                        } else {
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<BaseResponse<Permissions>> call, Throwable t) {
                        progressDialog.dismiss();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once, because the loading dialog shows the progress of the
        // reload.
        refreshLayout.setRefreshing(false);
        // A refresh reruns the whole chain from loadOrder.
        if (orderType > 0) {
            loadOrder(orderId);
        }
    }



    /**
     * A step is editable only when all three hold: the session role is 1, the editable extra is
     * true or absent, and the step is not the last one. For example, with 6 steps, indexes 0 to 4
     * are editable and index 5 is not.
     */
    private boolean canEditStep(OrderStep orderStep) {
        return AccountSession.INSTANCE.getRole() == 1
                && getIntent().getBooleanExtra(OrderStepsDetailActivity.EXTRA_EDITABLE, true)
                && orderStep.mStepIdx < steps.size() - 1;
    }

    private void bindStepView(View view, OrderStep orderStep, long designatedTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd", Locale.CHINA);
        TextView dateView = (TextView) view.findViewById(R.id.time_line_date_view);
        View inactiveView = view.findViewById(R.id.time_line_inactive_view);
        View activeView = view.findViewById(R.id.time_line_active_view);
        TextView info1View = (TextView) view.findViewById(R.id.text_view_step_info1);
        TextView info2View = (TextView) view.findViewById(R.id.text_view_step_info2);
        TextView info3View = (TextView) view.findViewById(R.id.text_view_step_info3);

        View infoContainer = view.findViewById(R.id.info_container);
        // Editable rows open the attachment screen for their step; the others get a disabled
        // container.
        if (canEditStep(orderStep)) {
            infoContainer.setOnClickListener(v -> openAttachments(orderStep, v));
        } else {
            infoContainer.setEnabled(false);
        }

        // designatedTime is epoch milliseconds. A value of 0, as returned for missing info, shows
        // the placeholder text.
        if (designatedTime > 0) {
            Date time = new Date(designatedTime);
            dateView.setText(formatter.format(time));
        } else {
            dateView.setText(getString(R.string.order_v2_no_step_time));
        }

        // Steps up to and including the current one show the active line, and only the current one
        // is tinted. For example, orderCurrentStep 3 activates steps 0-3 and tints step 3.
        // info3View is never tinted, so it keeps the default colour.
        dateView.setTextColor(info3View.getTextColors());
        // The colours are reset on every bind because a refresh rebinds the same views. Without
        // the reset, a row that was current earlier would keep the primary colour after the order
        // moves on.
        info1View.setTextColor(info3View.getTextColors());
        info2View.setTextColor(info3View.getTextColors());
        if (order.orderCurrentStep >= orderStep.getStepIdx()) {
            inactiveView.setVisibility(View.GONE);
            activeView.setVisibility(View.VISIBLE);

            if (order.orderCurrentStep == orderStep.getStepIdx()) {
                int color = getResources().getColor(R.color.colorPrimary);
                dateView.setTextColor(color);
                info1View.setTextColor(color);
                info2View.setTextColor(color);
            }
        } else {
            activeView.setVisibility(View.GONE);
            inactiveView.setVisibility(View.VISIBLE);
        }

        // Gives, for example, "[<type name>] <step name>", with the type name taken from the
        // intent's order type.
        info1View.setText(String.format("[%s] %s", orderTypeNames[orderType - 1],orderStep.getStepName()));
        String userNames = getStepUserNames(orderStep.getStepIdx(), designatedTimeInfo);
        // INVISIBLE, unlike GONE, keeps the line's space in the layout.
        if (TextUtils.isEmpty(userNames)) {
            info2View.setVisibility(View.INVISIBLE);
        } else {
            info2View.setText(userNames);
            info2View.setVisibility(View.VISIBLE);
        }

        long startTime = getStepStartTime(orderStep.getStepIdx());
        // The start time is also epoch milliseconds; it is printed with hours and minutes into the
        // enter_step_when text, together with the step name.
        if (startTime > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm ", Locale.CHINA);
            info3View.setText(getString(R.string.enter_step_when, format.format(new Date(startTime)), orderStep.getStepName()));
            info3View.setVisibility(View.VISIBLE);
        } else {
            info3View.setVisibility(View.INVISIBLE);
        }
    }

    private void openAttachments(OrderStep orderStep, View v) {
        Intent intent = new Intent(this, OrderAttachmentActivity.class);
        // Passes the server's order id and the step index as extras.
        intent.putExtra("order_id", order.orderId);
        intent.putExtra("step_id", orderStep.getStepIdx());
        startActivity(intent);
    }

    /**
     * Returns the step's designated time, or 0 when there is no info or the step is outside 0 to
     * 8. bindStepView shows 0 as the no-time placeholder.
     */
    private long getStepDesignatedTime(int step) {
        if (designatedTimeInfo == null) {
            return 0;
        }

        switch (step) {
            case 0:
                return designatedTimeInfo.stepInfos.step0.designatedTime;
            case 1:
                return designatedTimeInfo.stepInfos.step1.designatedTime;
            case 2:
                return designatedTimeInfo.stepInfos.step2.designatedTime;
            case 3:
                return designatedTimeInfo.stepInfos.step3.designatedTime;
            case 4:
                return designatedTimeInfo.stepInfos.step4.designatedTime;
            case 5:
                return designatedTimeInfo.stepInfos.step5.designatedTime;
            case 6:
                return designatedTimeInfo.stepInfos.step6.designatedTime;
            case 7:
                return designatedTimeInfo.stepInfos.step7.designatedTime;
            case 8:
                return designatedTimeInfo.stepInfos.step8.designatedTime;
        }

        return 0;
    }

    private void setStepVisible(int step, boolean visible) {
        if (visible) {
            stepViews[step].setVisibility(View.VISIBLE);
            // Takes steps.get(step) by list position, so the step at position i must have step
            // index i for the row to show the right step.
            bindStepView(stepViews[step], steps.get(step), getStepDesignatedTime(step));
        } else {
            stepViews[step].setVisibility(View.GONE);
        }
    }

    private void updateStepViews() {
        // Show only the step views whose index occurs in the loaded steps.
        for (int i = 0; i < stepViews.length; i++) {
            // A nested scan over steps. For steps with indexes 0, 1, 2 and 5, views 0, 1, 2 and 5
            // are bound and the others are set to GONE.
            boolean visible = false;
            for (int j = 0; j < steps.size(); j++) {
                if (steps.get(j).getStepIdx() == i) {
                    visible = true;
                    break;
                }
            }
            if (visible) {
                setStepVisible(i, true);
            } else {
                setStepVisible(i, false);
            }
        }
    }

}

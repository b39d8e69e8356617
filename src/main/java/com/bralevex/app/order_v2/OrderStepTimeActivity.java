/*
 * Lets the user choose a due date for each step of an order type, then either returns the dates to
 * the calling screen or sends them to the server. onCreate reads the intent extras and finishes
 * early on bad input. Otherwise it calls loadSteps, which builds the list and, when STEP_TIME_FOR
 * is 1, fetches the saved times. Tapping a row opens a date picker, and onDateSet checks the
 * result and stores it in stepTimes. That array is shared by the adapter, the loader and both
 * output paths, which the complete menu item triggers.
 */
package com.bralevex.app.order_v2;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order_v2.DesignatedTimes;
import com.bralevex.app.webservice.order_v2.OrderStep;
import com.bralevex.app.webservice.order_v2.OrderStepDesignatedTime;
import com.bralevex.app.webservice.order_v2.OrderStepDesignatedTimeInfo;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrderStepTimeActivity extends BaseActivity {
    private static String TAG = "OrderStepTimeActivity ";

    private ListView listView;
    private StepAdapter adapter;
    private List<OrderStep> steps;
    private long[] stepTimes;//前半部分为各步骤时间，后半部分为步骤序号
    /**
     * One flag per list row, set in onDateSet when a pick differs from the stored time.
     */
    private boolean[] stepChanged;
    private LoadingDialog loadingDialog;
    /**
     * Holds the last successful response from loadDesignatedTimes.
     */
    private OrderStepDesignatedTimeInfo timeInfo;
    /**
     * Comes from the EDITABLE extra and defaults to true; when false, the menu is hidden and row
     * taps are ignored.
     */
    private boolean editable;

    /**
     * Cached row views, kept as the row's tag so getView and onStepItemClick reuse them without
     * looking them up again.
     */
    class ViewHolder {
        public TextView name;
        public TextView dueTime;
        public View divider;
    }

    class StepAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return steps.size();
        }

        @Override
        public Object getItem(int i) {
            return steps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_order_step_time, null);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.step_name);
                holder.dueTime = (TextView) view.findViewById(R.id.step_due_time);
                holder.divider = view.findViewById(R.id.divider);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if (i == 0) {//交单时间不可修改
                // Row 0 always shows the current date, whatever stepTimes[0] holds, even after
                // server times are loaded.
                Date date = new Date();
                holder.dueTime.setText(SimpleDateFormat.getDateInstance().format(date));
            } else if (stepTimes != null && stepTimes[i] > 0) {
                Date date = new Date(stepTimes[i]);
                holder.dueTime.setText(SimpleDateFormat.getDateInstance().format(date));
            } else {
                holder.dueTime.setText("");
            }
            holder.name.setText(steps.get(i).getStepName());
            // The divider is hidden only on the last row.
            holder.divider.setVisibility(i == getCount() - 1 ? View.GONE : View.VISIBLE);
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position == 0)//交单时间不可修改
                return false;
            return true;
        }
    }

    private int orderType = 0;
    /**
     * Epoch milliseconds from ORDER_DEAD_LINE; it is the upper bound for picks whenever
     * stepTimeFor is not 1.
     */
    private long deadLine = 0;
    /**
     * 0 means return the times to the caller; 1 means load and submit times for the existing order
     * in orderId.
     */
    private int stepTimeFor = 0;
    private long orderId = 0;

    /**
     * Sizes stepTimes to twice the step count, so the times half starts as zeros (unset) and the
     * step numbers fill the second half. For example, 4 steps give length 8, with step numbers in
     * slots 4..7. The server fetch comes last because its callback writes into stepTimes and
     * refreshes adapter, and both must exist by then.
     */
    private void loadSteps(int orderType) {
        steps = OrderStepProvider.getInstance().getSteps(orderType);
        stepTimes = new long[steps.size() * 2];
        stepChanged = new boolean[steps.size()];
        int i = stepTimes.length / 2;
        for (OrderStep s : steps) {
            stepTimes[i++] = s.getStepIdx();
        }
        adapter = new StepAdapter();
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (stepTimeFor == 1) {
            loadDesignatedTimes(orderId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_step_time);
        Intent intent = getIntent();
        editable = intent.getBooleanExtra("EDITABLE", true);
        orderType = intent.getExtras().getInt("ORDER_TYPE", -1);
        // A missing ORDER_TYPE reads as -1 and fails this check; the return stops setup, so
        // listView is never set.
        if (orderType < 1) {
            Toast.makeText(this, getString(R.string.order_v2_invalidate_order_type), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        deadLine = intent.getLongExtra("ORDER_DEAD_LINE", 0);
        stepTimeFor = intent.getExtras().getInt("STEP_TIME_FOR", 0);
        // In return mode the deadline must lie in the future; a missing extra reads as 0 and
        // always fails.
        if (stepTimeFor == 0 && deadLine < (new Date().getTime())) {
            Toast.makeText(this, getString(R.string.order_v2_invalidate_order_dead_line), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (stepTimeFor == 1) {
            // Server mode needs an order id; a missing extra reads as -1 and is rejected.
            orderId = intent.getExtras().getLong("ORDER_ID", -1);
            if (orderId < 0) {
                Toast.makeText(this, getString(R.string.order_v2_invalidate_order_id), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.order_step_list_view);
        // Row 0 never reaches this listener because the adapter reports it as disabled.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            onStepItemClick(adapterView, view, i, l);
        });

        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        loadSteps(orderType);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the menu from showing, so a read-only screen has no complete
        // action.
        if (editable){
            getMenuInflater().inflate(R.menu.menu_complete, menu);
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_complete:
                returnOrSubmitStepTimes();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void onStepItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
        if (!editable)
            return;

        // The tapped row's holder is captured so the chosen date can be written straight into its
        // text without rebinding the list.
        final ViewHolder holder = (ViewHolder) view.getTag();
        // The picker opens on today's date, not on the step's stored time.
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, (datePicker, y, m, d) -> onDateSet(i, holder, datePicker, y, m, d), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        dialog.show();
    }

    private void onDateSet(int i, ViewHolder holder, DatePicker datePicker, int y, int m, int d) {
        // The deprecated constructor gives local midnight of the picked day; m is the zero-based
        // month that DatePicker supplies.
        Date selected = new Date(y - 1900, m, d);
        // Server mode rejects past days; because selected is midnight, the current day also
        // compares earlier than now.
        if (stepTimeFor == 1) {
            Date today = new Date();
            if(selected.getTime()<today.getTime()){
                Toast.makeText(this, getString(R.string.order_v2_invalidate_order_dead_line), Toast.LENGTH_SHORT).show();
                return ;
            }

        }
        // && binds tighter than ||, so a pick is rejected if it is outside server mode and after
        // the deadline, or if it is on a later row and earlier than the previous row's time. An
        // unset previous slot (0) lets any date pass the second test. Example: picking day 5 on
        // row 2 while row 1 holds day 7 is rejected.
        if (stepTimeFor != 1 && selected.getTime() > deadLine || i > 0 && selected.getTime() < stepTimes[i - 1]) {
            Toast.makeText(this, getString(R.string.order_v2_invalidate_order_dead_line), Toast.LENGTH_SHORT).show();
            return;
        }
        // The flag is set only on a real change; picking the same day again leaves the flag as it
        // is.
        if (stepTimes[i] != selected.getTime()) {
            stepChanged[i] = true;
        }
        stepTimes[i] = selected.getTime();
        holder.dueTime.setText(SimpleDateFormat.getDateInstance().format(selected));
    }

    /**
     * Writes by server step number into slots 0..8, not by list row, so the array needs at least
     * nine slots or this throws.
     */
    private void copyStepTimes(OrderStepDesignatedTimeInfo info, long[] stepTimes) {
        stepTimes[0] = info.stepInfos.step0.designatedTime;
        stepTimes[1] = info.stepInfos.step1.designatedTime;
        stepTimes[2] = info.stepInfos.step2.designatedTime;
        stepTimes[3] = info.stepInfos.step3.designatedTime;
        stepTimes[4] = info.stepInfos.step4.designatedTime;
        stepTimes[5] = info.stepInfos.step5.designatedTime;
        stepTimes[6] = info.stepInfos.step6.designatedTime;
        stepTimes[7] = info.stepInfos.step7.designatedTime;
        stepTimes[8] = info.stepInfos.step8.designatedTime;
    }

    /**
     * Turns the row-ordered times into the server's per-step-number fields and posts them. The
     * screen closes only on success; otherwise it stays open with the user's picks so they can try
     * again.
     */
    private void submitStepTimes(long orderId) {
        OrderStepDesignatedTime time = new OrderStepDesignatedTime();
        time.orderId = orderId;
        time.designatedTimes = new DesignatedTimes();
        // i walks the step numbers in the second half while j walks the matching times in the
        // first half. A step number outside 0..8 matches no case and is dropped.
        for (int i = stepTimes.length / 2, j = 0; i < stepTimes.length; i++, j++) {
            switch ((int) stepTimes[i]) {
                case 0:
                    time.designatedTimes.step0 = stepTimes[j];
                    break;
                case 1:
                    time.designatedTimes.step1 = stepTimes[j];
                    break;
                case 2:
                    time.designatedTimes.step2 = stepTimes[j];
                    break;
                case 3:
                    time.designatedTimes.step3 = stepTimes[j];
                    break;
                case 4:
                    time.designatedTimes.step4 = stepTimes[j];
                    break;
                case 5:
                    time.designatedTimes.step5 = stepTimes[j];
                    break;
                case 6:
                    time.designatedTimes.step6 = stepTimes[j];
                    break;
                case 7:
                    time.designatedTimes.step7 = stepTimes[j];
                    break;
                case 8:
                    time.designatedTimes.step8 = stepTimes[j];
                    break;
            }
        }
        // The dialog is shown before the call is queued and is dismissed in both callbacks.
        loadingDialog.show();
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        ApiClient.INSTANCE.getOrderV2Api().updateStepDesignatedTime(time)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        loadingDialog.dismiss();
                        // Success needs an HTTP success, a body, and the body's own success flag.
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                            Toast.makeText(OrderStepTimeActivity.this, R.string.order_v2_update_step_time_successfully, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        Toast.makeText(OrderStepTimeActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        loadingDialog.dismiss();
                        Toast.makeText(OrderStepTimeActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    /**
     * Fetches the saved times for orderId and copies them by position into the first half of
     * stepTimes, so row k receives step number k's time. Math.min keeps the copy inside the times
     * half: 5 steps copy slots 0..4 and leave the step numbers in 5..9 intact. On any failure the
     * array keeps its zeros and only a log line is written.
     */
    private void loadDesignatedTimes(long orderId) {
        loadingDialog.show();
        ApiClient.INSTANCE.getOrderV2Api().getOrderStepDesignatedTimeInfo(orderId).enqueue(new Callback<BaseResponse<OrderStepDesignatedTimeInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderStepDesignatedTimeInfo>> call, Response<BaseResponse<OrderStepDesignatedTimeInfo>> response) {
                loadingDialog.dismiss();
                if (!response.isSuccessful() || response.body() == null || !response.body().isSuccessful()) {
                    Logger.common(LogFormatter.responseToString(response));
                    return;
                }
                timeInfo = response.body().value;
                long[] loadedTimes = new long[9];
                copyStepTimes(timeInfo, loadedTimes);
                System.arraycopy(loadedTimes, 0, stepTimes, 0, Math.min(loadedTimes.length, stepTimes.length / 2));
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onFailure(Call<BaseResponse<OrderStepDesignatedTimeInfo>> call, Throwable t) {
                loadingDialog.dismiss();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Return mode hands back the whole array, times first and step numbers after, as the step_time
     * extra; server mode submits it; any other stepTimeFor value does nothing.
     */
    private void returnOrSubmitStepTimes() {
        Intent intent = new Intent();
        if (stepTimeFor == 0) {
            if (steps == null || steps.size() == 0) {
                // An empty step list cancels with no data.
                setResult(RESULT_CANCELED, null);
            } else {
                // steps.size() equals stepTimes.length / 2, so this rewrites the step numbers into
                // the second half just as loadSteps did.
                int i = steps.size();
                for (OrderStep s : steps) {
                    stepTimes[i++] = s.getStepIdx();
                }
                intent.putExtra("step_time", stepTimes);
                setResult(RESULT_OK, intent);
            }
            finish();
        } else if (stepTimeFor == 1) {
            submitStepTimes(orderId);
        }
    }
}

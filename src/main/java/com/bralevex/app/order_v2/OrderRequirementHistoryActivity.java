/*
 * Lists the past requirement submissions of the order given by the "order_id" extra, newest first,
 * one row per record labelled with its submit time. The records are fetched once in onCreate and
 * handed to the adapter, which sorts them. Tapping a row opens OrderRequirementActivity read-only
 * with that record, so no second server call is made.
 */
package com.bralevex.app.order_v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.utils.DisplayUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order_v2.OrderRequirement;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

public class OrderRequirementHistoryActivity extends BaseActivity {
    private LoadingDialog progressDialog;
    /**
     * Kept so the network callback can hand the fetched list to the same adapter the list view
     * uses.
     */
    private HistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_requirement_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));

        ListView listView = (ListView) findViewById(R.id.list_view);
        {
            // Header and footer are spacer views one vertical margin tall, drawn in the settings
            // background. Because of the header, list positions are offset by one from adapter
            // positions. Neither spacer is selectable, since neither holds a record.
            View header = new View(this);
            header.setBackgroundColor(getResources().getColor(R.color.settings_window_background));
            header.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)));
            // Passing false as the last argument makes the header not selectable; the same is done
            // for the footer.
            listView.addHeaderView(header, null, false);
        }
        {
            View footer = new View(this);
            footer.setBackgroundColor(getResources().getColor(R.color.settings_window_background));
            footer.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)));
            listView.addFooterView(footer, null, false);
        }
        listView.setOnItemClickListener(this::onHistoryItemClick);
        listView.setAdapter(adapter = new HistoryAdapter(this));

        // A missing extra defaults to 0, which loadHistory() ignores, leaving an empty list and no
        // loading dialog.
        loadHistory(getIntent().getLongExtra("order_id", 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The record is read from the row's tag, set in getView(), rather than looked up by position,
     * so the header's offset of one position does not matter.
     */
    private boolean onHistoryItemClick(AdapterView<?> parent, View view, int position, long id) {
        OrderRequirement orderRequirement = (OrderRequirement) view.getTag();
        Intent intent = new Intent(this, OrderRequirementActivity.class);
        // Passing the record makes OrderRequirementActivity show it read-only without fetching
        // from the server.
        intent.putExtra("editable", false);
        intent.putExtra("order_requirement", orderRequirement);
        startActivity(intent);
        return true;
    }

    private void loadHistory(long orderId) {
        if (orderId > 0) {
            progressDialog.show();
            ApiClient.INSTANCE.getOrderV2Api().getOrderRequirementHistory(orderId).enqueue(new retrofit2.Callback<BaseResponse<List<OrderRequirement>>>() {
                @Override
                public void onResponse(retrofit2.Call<BaseResponse<List<OrderRequirement>>> call,
                              retrofit2.Response<BaseResponse<List<OrderRequirement>>> response) {
                    progressDialog.dismiss();
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                        // Replaces whatever list the adapter held and redraws it.
                        adapter.setRequirements(response.body().value);
                    } else {
                        Toast.makeText(OrderRequirementHistoryActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<BaseResponse<List<OrderRequirement>>> call, Throwable t) {
                    progressDialog.dismiss();
                    Logger.common(LogFormatter.stackTraceToString(t));
                    Toast.makeText(OrderRequirementHistoryActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Holds no list until setRequirements() is called; until then getCount() reports 0, so the
     * list shows only the header and footer.
     */
    private static class HistoryAdapter extends BaseAdapter {
        private List<OrderRequirement> requirements;
        private Context context;

        public HistoryAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return requirements != null ? requirements.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return requirements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the record's own id rather than its position as the row id.
            return requirements.get(position).orderProductionRequirementId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView itemView;
            // A new row is built and styled only when there is no view to reuse. A recycled row
            // keeps its layout and style, and only its text, tag and divider are reset below.
            if (convertView == null) {
                itemView = new TextView(context);
                itemView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        context.getResources().getDimensionPixelSize(R.dimen.settings_item_height)));
                itemView.setTextColor(Color.BLACK);
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.text_size_normal));
                itemView.setGravity(Gravity.CENTER_VERTICAL);
                int settingsItemPadding = context.getResources().getDimensionPixelSize(
                        R.dimen.settings_item_horizontal_margin);
                itemView.setPadding(settingsItemPadding, 0, settingsItemPadding, 0);
            } else {
                itemView = (TextView) convertView;
            }
            OrderRequirement orderRequirement = requirements.get(position);
            // Each row shows the record's submit time, formatted as epoch milliseconds in the same
            // pattern as the detail screen's title.
            itemView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(orderRequirement.submitTime));
            // onHistoryItemClick() reads this tag to get the record to open.
            itemView.setTag(orderRequirement);
            // Every row but the last gets a bottom divider. With 3 records, positions 0 and 1 get
            // one and position 2 is cleared, which also removes a divider left on a recycled view.
            if (position < getCount() - 1) {
                Drawable divider = context.getResources().getDrawable(R.drawable.list_item_divider);
                // The divider spans the screen width minus both horizontal margins and is 1 dp
                // tall; e.g. a 1080 px screen with a 48 px margin gives 1080 - 96 = 984 px.
                divider.setBounds(0, 0, context.getResources().getDisplayMetrics().widthPixels -
                                context.getResources().getDimensionPixelSize(R.dimen.settings_item_horizontal_margin) * 2,
                        DisplayUtils.dpToPx(context, 1.0f));
                itemView.setCompoundDrawables(null, null, null, divider);
            } else {
                itemView.setCompoundDrawables(null, null, null, null);
            }
            return itemView;
        }

        public void setRequirements(List<OrderRequirement> requirements) {
            this.requirements = requirements;
            // The sort reorders the given list object itself, since this.requirements is that same
            // list.
            Collections.sort(this.requirements, HistoryAdapter::compareBySubmitTimeDesc);
            notifyDataSetChanged();
        }

        private static int compareBySubmitTimeDesc(OrderRequirement lhs, OrderRequirement rhs) {
            // Arguments are swapped for descending order: for lhs 1000 and rhs 2000, compare(2000,
            // 1000) is positive, so the newer record comes first.
            return Long.compare(rhs.submitTime, lhs.submitTime);
        }
    }
}

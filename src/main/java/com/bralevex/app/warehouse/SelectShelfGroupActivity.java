/*
 * Lists every shelf group returned by the warehouse API, then either returns the tapped group or
 * continues to shelf selection. readExtras sets the mode from "select_group_only" before the list
 * is built, and loadShelfGroups requests items of the group type as soon as the screen is created.
 * In the default mode a tap opens SelectShelfActivity with the group and the forwarded package id.
 * An OK result coming back from that chain is passed to this activity's caller before it finishes.
 * In select-only mode the tapped group itself is the result.
 */
package com.bralevex.app.warehouse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.warehouse.GetShelvesValue;
import com.bralevex.app.webservice.warehouse.WarehouseItem;
import com.bralevex.app.webservice.warehouse.WarehouseItemType;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class SelectShelfGroupActivity extends BaseActivity {

    private LoadingDialog loadingDialog;
    private ListView listView;
    private SelectShelfGroupAdapter adapter;
    /**
     * False unless the caller sets "select_group_only"; read once in onCreate and fixed for the
     * life of the screen.
     */
    private boolean selectGroupOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_shelf_group);

        // The mode is read first, though handleGroupClick is the only place that uses it.
        readExtras();

        initViews();

        loadShelfGroups();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here in case the group request is still pending when the activity goes.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    private void readExtras() {
        selectGroupOnly = getIntent().getBooleanExtra("select_group_only", false);
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        listView = (ListView) findViewById(R.id.list_view);
        // Header and footer are empty spacers of activity_vertical_margin height; they are not
        // selectable, and the header offsets click positions by one.
        View firstEmptyView = new View(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
        firstEmptyView.setLayoutParams(params);
        listView.addHeaderView(firstEmptyView, null, false);
        View lastEmptyView = new View(this);
        lastEmptyView.setLayoutParams(params);
        listView.addFooterView(lastEmptyView, null, false);
        listView.setOnItemClickListener(this::handleGroupClick);
        adapter = new SelectShelfGroupAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result from the shelf screen under request code 0: an OK result is relayed unchanged to
        // this activity's caller and this screen closes. Anything else keeps the group list open.
        if (resultCode == RESULT_OK && requestCode == 0) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * position - 1 converts the ListView position to the adapter index past the spacer header.
     */
    private void handleGroupClick(AdapterView<?> parent, View view, int position, long id) {
        if (selectGroupOnly) {
            // Returns the group under "shelf_group" with RESULT_OK and closes, without opening the
            // shelf screen.
            Intent intent = new Intent();
            intent.putExtra("shelf_group", (WarehouseItem) adapter.getItem(position - 1));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent(this, SelectShelfActivity.class);
            // package_id defaults to 0 when the caller set none, and is passed down so later
            // screens can query availability for it.
            intent.putExtra("package_id", getIntent().getLongExtra("package_id", 0));
            intent.putExtra("shelf_group", (WarehouseItem) adapter.getItem(position - 1));
            startActivityForResult(intent, 0);
        }
    }

    private void loadShelfGroups() {
        // Unlike the shelf and unit screens, there is no required extra here: the request runs on
        // every create.
        loadingDialog.show();

        // Asks for items of the GROUP type; the reply's shelfs list becomes the adapter contents.
        ApiClient.INSTANCE.getWarehouseApi().getShelves(WarehouseItemType.GROUP.value()).enqueue(new Callback<BaseResponse<GetShelvesValue>>() {

            @Override
            public void onResponse(Call<BaseResponse<GetShelvesValue>> call, Response<BaseResponse<GetShelvesValue>> response) {
                loadingDialog.dismiss();

                // All three checks must pass: HTTP success, a non-null body, and the body's own
                // success flag.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    adapter.setItems(response.body().value.shelfs);
                } else {
                    Toast.makeText(SelectShelfGroupActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<GetShelvesValue>> call, Throwable t) {
                // On failure the dialog closes, a toast appears and the stack trace is logged; the
                // list keeps what it showed before, which is empty on first load.
                loadingDialog.dismiss();

                Toast.makeText(SelectShelfGroupActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }

        });
    }

    /**
     * Adapter over the loaded groups; getCount and getItem treat a null list as empty.
     */
    private static class SelectShelfGroupAdapter extends BaseAdapter {

        private List<WarehouseItem> items;
        private Context context;

        public SelectShelfGroupAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SelectShelfGroupViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item_shelf_group, null);
                holder = new SelectShelfGroupViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SelectShelfGroupViewHolder) convertView.getTag();
            }

            WarehouseItem item = items.get(position);
            // Each row shows the group's id through warehouse_shelf_group_name and its address
            // from warehouseItemAddress.
            holder.shelfGroupNameText.setText(context.getString(R.string.warehouse_shelf_group_name, item.getId()));
            holder.shelfGroupAddressText.setText(item.warehouseItemAddress);
            // For a list of four groups, only position 3 hides its divider.
            holder.divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }

        public void setItems(List<WarehouseItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the name, address and divider views of a list_item_shelf_group row.
     */
    private static class SelectShelfGroupViewHolder {
        private TextView shelfGroupNameText;
        private TextView shelfGroupAddressText;
        private View divider;

        public SelectShelfGroupViewHolder(View view) {
            shelfGroupNameText = (TextView) view.findViewById(R.id.shelf_group_name_text);
            shelfGroupAddressText = (TextView) view.findViewById(R.id.shelf_group_address_text);
            divider = view.findViewById(R.id.divider);
        }
    }

}

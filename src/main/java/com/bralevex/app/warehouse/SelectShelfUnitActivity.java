/*
 * Lists the units on a chosen shelf that the API reports as available for a package, and returns
 * the tapped unit to the caller. loadUnits reads the "shelf" and "package_id" extras and requests
 * the units. The reply's similar units are shown ahead of its empty ones. A tap sets RESULT_OK
 * with the unit under "unit" and closes, which lets the shelf and shelf group screens relay it
 * further back through their own onActivityResult. It starts no other activity, so nothing returns
 * here.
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
import com.bralevex.app.webservice.warehouse.AvailableWarehouseItems;
import com.bralevex.app.webservice.warehouse.WarehouseItem;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class SelectShelfUnitActivity extends BaseActivity {

    /**
     * Shown while units load; closed by both callbacks and by onDestroy.
     */
    private LoadingDialog loadingDialog;
    private ListView listView;
    private SelectShelfUnitAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the activity_select_shelf_group layout; only list_view is needed from it.
        setContentView(R.layout.activity_select_shelf_group);

        initViews();

        // initViews must run first because loadUnits uses the dialog and adapter it creates.
        loadUnits();
    }

    @Override
    protected void onDestroy() {
        // Dismissed in case a unit request is still outstanding when the activity is destroyed.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        listView = (ListView) findViewById(R.id.list_view);
        // Spacer rows sit above and below the list; they are added as unselectable, and the header
        // makes each ListView position one more than the adapter index.
        View firstEmptyView = new View(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
        firstEmptyView.setLayoutParams(params);
        listView.addHeaderView(firstEmptyView, null, false);
        View lastEmptyView = new View(this);
        lastEmptyView.setLayoutParams(params);
        listView.addFooterView(lastEmptyView, null, false);
        listView.setOnItemClickListener(this::returnSelectedUnit);
        adapter = new SelectShelfUnitAdapter(this);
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

    /**
     * A tap on the second unit arrives as position 2 and returns adapter item 1.
     */
    private void returnSelectedUnit(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra("unit", (WarehouseItem) adapter.getItem(position - 1));
        setResult(RESULT_OK, intent);
        finish();
    }

    private void loadUnits() {
        WarehouseItem shelf = getIntent().getParcelableExtra("shelf");
        // Defaults to 0 if absent and is sent as is.
        long packageId = getIntent().getLongExtra("package_id", 0);
        // Without a shelf extra no request is made and the list stays empty.
        if (shelf != null) {
            loadingDialog.show();
            ApiClient.INSTANCE.getWarehouseApi().getAvailableUnits(shelf.warehouseItemUrl, packageId)
                    .enqueue(new Callback<BaseResponse<AvailableWarehouseItems>>() {

                        @Override
                        public void onResponse(Call<BaseResponse<AvailableWarehouseItems>> call, Response<BaseResponse<AvailableWarehouseItems>> response) {
                            loadingDialog.dismiss();

                            if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                                // Similar units come first and empty ones after, in one new list:
                                // similar [U1] and empty [U2, U3] give rows U1, U2, U3.
                                List<WarehouseItem> items = new ArrayList<>();
                                items.addAll(response.body().value.similar);
                                items.addAll(response.body().value.empty);
                                adapter.setItems(items);
                            } else {
                                // An error status, a missing body or an unsuccessful body flag all
                                // end here with a toast and a logged response.
                                Toast.makeText(SelectShelfUnitActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(response));
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<AvailableWarehouseItems>> call, Throwable t) {
                            // Reached when the request fails without a usable response; the stack
                            // trace is logged.
                            loadingDialog.dismiss();

                            Toast.makeText(SelectShelfUnitActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.stackTraceToString(t));
                        }

                    });

        }
    }

    /**
     * Adapter over the merged units; a null list counts as empty.
     */
    private static class SelectShelfUnitAdapter extends BaseAdapter {

        private List<WarehouseItem> items;
        private Context context;

        public SelectShelfUnitAdapter(Context context) {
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
            SelectShelfUnitViewHolder holder;
            if (convertView == null) {
                // Inflates list_item_shelf, the same row layout as the shelf screen, and keeps a
                // holder in the tag for recycled rows.
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item_shelf, null);
                holder = new SelectShelfUnitViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SelectShelfUnitViewHolder) convertView.getTag();
            }

            WarehouseItem item = items.get(position);
            // The unit id is shown through the warehouse_unit_name string rather than the shelf
            // name string.
            holder.shelfNameText.setText(context.getString(R.string.warehouse_unit_name, item.getId()));
            // Only the final row hides its divider.
            holder.divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }

        public void setItems(List<WarehouseItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the name text and divider of one row.
     */
    private static class SelectShelfUnitViewHolder {
        private TextView shelfNameText;
        private View divider;

        public SelectShelfUnitViewHolder(View view) {
            shelfNameText = (TextView) view.findViewById(R.id.shelf_name_text);
            divider = view.findViewById(R.id.divider);
        }
    }

}

/*
 * Lists the shelves inside a chosen shelf group that the API reports as available for a package,
 * and passes the tapped shelf on to unit selection. onCreate builds the list and then loads
 * shelves for the "shelf_group" and "package_id" extras. The reply's similar shelves are shown
 * first, followed by its empty ones. Tapping a shelf starts SelectShelfUnitActivity with the same
 * package id. When that screen returns OK, its result data is passed back to this activity's
 * caller and this screen closes too.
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

public class SelectShelfActivity extends BaseActivity {

    /**
     * Shown during the shelf request and dismissed by either callback or onDestroy.
     */
    private LoadingDialog loadingDialog;
    private ListView listView;
    private SelectShelfAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_shelf_group);

        initViews();

        // loadShelves needs the dialog and adapter that initViews creates, so this order matters.
        loadShelves();
    }

    @Override
    protected void onDestroy() {
        // A request may still be running when the activity is destroyed, so the dialog is
        // dismissed here as well.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        listView = (ListView) findViewById(R.id.list_view);
        // Spacer header and footer pad the top and bottom of the list; neither is selectable, and
        // because the header sits at ListView position 0, clicks subtract one to reach the
        // adapter.
        View firstEmptyView = new View(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
        firstEmptyView.setLayoutParams(params);
        listView.addHeaderView(firstEmptyView, null, false);
        View lastEmptyView = new View(this);
        lastEmptyView.setLayoutParams(params);
        listView.addFooterView(lastEmptyView, null, false);
        listView.setOnItemClickListener(this::openUnitList);
        adapter = new SelectShelfAdapter(this);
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

        // Only request code 0, used by openUnitList, is forwarded; a cancelled unit screen leaves
        // the user here to pick another shelf.
        if (resultCode == RESULT_OK && requestCode == 0) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void loadShelves() {
        WarehouseItem shelfGroup = getIntent().getParcelableExtra("shelf_group");
        // A missing package id becomes 0 and is still sent with the request.
        long packageId = getIntent().getLongExtra("package_id", 0);
        // With no shelf group extra nothing loads and the list stays empty.
        if (shelfGroup != null) {
            loadingDialog.show();
            ApiClient.INSTANCE.getWarehouseApi().getAvailableShelves(shelfGroup.warehouseItemUrl, packageId)
                    .enqueue(new Callback<BaseResponse<AvailableWarehouseItems>>() {

                        @Override
                        public void onResponse(Call<BaseResponse<AvailableWarehouseItems>> call, Response<BaseResponse<AvailableWarehouseItems>> response) {
                            loadingDialog.dismiss();

                            if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                                // A fresh list keeps the two groups in order: with similar [A, B]
                                // and empty [C], the rows show A, B, C.
                                List<WarehouseItem> items = new ArrayList<>();
                                items.addAll(response.body().value.similar);
                                items.addAll(response.body().value.empty);
                                adapter.setItems(items);
                            } else {
                                // Covers an HTTP error status, a missing body or a body flagged as
                                // unsuccessful; all get the same toast, and the raw response is
                                // logged.
                                Toast.makeText(SelectShelfActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(response));
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<AvailableWarehouseItems>> call, Throwable t) {
                            // Called when no response arrived or it could not be converted; the
                            // stack trace is logged.
                            loadingDialog.dismiss();

                            Toast.makeText(SelectShelfActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.stackTraceToString(t));
                        }

                    });

        }
    }

    private void openUnitList(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, SelectShelfUnitActivity.class);
        // position - 1 skips the spacer header, so the first shelf row has ListView position 1 and
        // adapter index 0.
        WarehouseItem warehouseItem = (WarehouseItem) adapter.getItem(position - 1);
        // The package id is re-read from this activity's own intent, so it travels unchanged down
        // the chain.
        intent.putExtra("package_id", getIntent().getLongExtra("package_id", 0));
        intent.putExtra("shelf", warehouseItem);
        startActivityForResult(intent, 0);
    }

    /**
     * Backs the list with the merged shelves; items stays null, and the count zero, until a load
     * succeeds.
     */
    private static class SelectShelfAdapter extends BaseAdapter {

        private List<WarehouseItem> items;
        private Context context;

        public SelectShelfAdapter(Context context) {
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
            SelectShelfViewHolder holder;
            if (convertView == null) {
                // A row is inflated only when there is none to recycle; its holder rides in the
                // tag for later reuse.
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item_shelf, null);
                holder = new SelectShelfViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SelectShelfViewHolder) convertView.getTag();
            }

            WarehouseItem item = items.get(position);
            // The shelf's id is formatted into the warehouse_shelf_name string.
            holder.shelfNameText.setText(context.getString(R.string.warehouse_shelf_name, item.getId()));
            // Hides the divider under the final row only; in a one-item list, position 0 is also
            // the last.
            holder.divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }

        public void setItems(List<WarehouseItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the name text and divider of a list_item_shelf row.
     */
    private static class SelectShelfViewHolder {
        private TextView shelfNameText;
        private View divider;

        public SelectShelfViewHolder(View view) {
            shelfNameText = (TextView) view.findViewById(R.id.shelf_name_text);
            divider = view.findViewById(R.id.divider);
        }
    }

}

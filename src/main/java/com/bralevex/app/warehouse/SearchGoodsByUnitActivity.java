/*
 * Shows the package entries that hold a given goods code and attribute within one unit, and lets
 * the user open one of them. onCreate reads the goods code and attribute from the launching
 * intent, builds the list, then asks the warehouse API for matches in the unit passed as the
 * "shelf" extra. The reply fills the adapter. Tapping a row starts PackageManagementActivity for
 * that row's package, and an OK result from it is handed straight back to this activity's caller
 * before this screen closes.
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
import com.bralevex.app.webservice.warehouse.SearchGoodsByUnitValue;
import com.bralevex.app.webservice.warehouse.WarehouseItem;
import com.bralevex.app.webservice.warehouse.WarehouseItemType;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class SearchGoodsByUnitActivity extends BaseActivity {

    /**
     * Shown before the search request and dismissed in both callbacks and in onDestroy.
     */
    private LoadingDialog loadingDialog;
    private ListView listView;
    private SearchGoodsByUnitAdapter adapter;
    private String goodsCode;
    private String goodsAttr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the activity_select_shelf_group layout, as the other selection screens do; only its
        // list_view is looked up.
        setContentView(R.layout.activity_select_shelf_group);

        // Extras must be read before searchPackages, which passes goodsCode and goodsAttr to the
        // request.
        readExtras();

        initViews();

        searchPackages();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here too, since a pending request may still have the dialog showing when the
        // activity is destroyed.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    private void readExtras() {
        // Either extra is null when the caller did not set it, and is then passed to the request
        // as null.
        goodsCode = getIntent().getStringExtra("goods_code");
        goodsAttr = getIntent().getStringExtra("goods_attr");
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        listView = (ListView) findViewById(R.id.list_view);
        // A spacer header and footer of activity_vertical_margin height pad the list; both are
        // added as not selectable, and the header shifts every adapter row down by one ListView
        // position.
        View firstEmptyView = new View(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
        firstEmptyView.setLayoutParams(params);
        listView.addHeaderView(firstEmptyView, null, false);
        View lastEmptyView = new View(this);
        lastEmptyView.setLayoutParams(params);
        listView.addFooterView(lastEmptyView, null, false);
        // Header and footer are added before setAdapter, which older Android releases require.
        listView.setOnItemClickListener(this::openPackage);
        adapter = new SearchGoodsByUnitAdapter(this);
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

        // Request code 0 is the one openPackage uses; an OK result and its data are forwarded
        // unchanged to this activity's caller. Any other result leaves this screen open.
        if (resultCode == RESULT_OK && requestCode == 0) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * position counts the spacer header at 0, so position - 1 is the adapter index: a tap on the
     * first package row arrives as 1 and reads item 0.
     */
    private void openPackage(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, PackageManagementActivity.class);
        intent.putExtra("type", 3);
        // Only the item's packageItem is passed on, not the whole search value.
        intent.putExtra("package", ((SearchGoodsByUnitValue) adapter.getItem(position - 1)).packageItem);
        startActivityForResult(intent, 0);
    }

    private void searchPackages() {
        // Without a "shelf" extra no request is made and the list stays empty, since getCount
        // returns 0 while items is null.
        WarehouseItem unit = getIntent().getParcelableExtra("shelf");
        if (unit != null) {
            loadingDialog.show();
            // The call is asynchronous; the callbacks below run later on the main thread, so they
            // may touch the adapter and dialog directly.
            ApiClient.INSTANCE.getWarehouseApi().searchGoodsByUnit(goodsCode, WarehouseItemType.UNIT.value(),
                    goodsAttr, unit.warehouseItemUrl).enqueue(new Callback<BaseResponse<List<SearchGoodsByUnitValue>>>() {

                @Override
                public void onResponse(Call<BaseResponse<List<SearchGoodsByUnitValue>>> call, Response<BaseResponse<List<SearchGoodsByUnitValue>>> response) {
                    loadingDialog.dismiss();

                    // Success needs an HTTP success status, a parsed body, and the body's own
                    // success flag; any failing check shows a network error toast and logs the raw
                    // response.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                        // The response list replaces any earlier items.
                        adapter.setItems(response.body().value);
                    } else {
                        Toast.makeText(SearchGoodsByUnitActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<List<SearchGoodsByUnitValue>>> call, Throwable t) {
                    // Reached when no usable response arrives, such as a connection or conversion
                    // failure; the stack trace is logged.
                    loadingDialog.dismiss();

                    Toast.makeText(SearchGoodsByUnitActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.stackTraceToString(t));
                }

            });

        }
    }

    /**
     * Holds the rows from the last successful search; until then items is null and the adapter
     * reports no rows.
     */
    private static class SearchGoodsByUnitAdapter extends BaseAdapter {

        private List<SearchGoodsByUnitValue> items;
        private Context context;

        public SearchGoodsByUnitAdapter(Context context) {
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
            // Rows are recycled: a new row is inflated only when convertView is null, and its
            // holder is stored in the tag so reuse skips the findViewById lookups.
            SearchGoodsByUnitViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item_unit_with_package, null);
                holder = new SearchGoodsByUnitViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SearchGoodsByUnitViewHolder) convertView.getTag();
            }

            SearchGoodsByUnitValue item = items.get(position);
            holder.packageIdText.setText(String.valueOf(item.packageItem.packageItemId));
            holder.unitIdText.setText(item.unit.getId());
            // The divider is hidden under the last row only; with three items, position 2 equals
            // getCount() - 1 and gets GONE.
            holder.divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }

        public void setItems(List<SearchGoodsByUnitValue> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the three child views of one list_item_unit_with_package row.
     */
    private static class SearchGoodsByUnitViewHolder {
        private TextView packageIdText;
        private TextView unitIdText;
        private View divider;

        public SearchGoodsByUnitViewHolder(View view) {
            packageIdText = (TextView) view.findViewById(R.id.package_id_text);
            unitIdText = (TextView) view.findViewById(R.id.unit_id_text);
            divider = view.findViewById(R.id.divider);
        }
    }

}

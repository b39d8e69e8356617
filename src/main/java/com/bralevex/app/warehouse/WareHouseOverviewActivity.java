/*
 * Shows one level of the warehouse hierarchy: the items of one type below a parent url, fetched
 * from the warehouse API into a list. The intent's type and parent url drive the title, the
 * request, the row labels, the add menu and where a tap leads. Tapping a row opens another
 * instance of this activity one level deeper, with the row's url as the new parent. Add and
 * long-press edit start WareHouseItemManagementActivity for a result and reload on RESULT_OK. The
 * pending request is kept so onDestroy can cancel it, and the failure callback ignores that
 * cancellation.
 */
package com.bralevex.app.warehouse;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.bralevex.app.webservice.warehouse.GetItemsBody;
import com.bralevex.app.webservice.warehouse.GetItemsValue;
import com.bralevex.app.webservice.warehouse.WarehouseItem;
import com.bralevex.app.webservice.warehouse.WarehouseItemType;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class WareHouseOverviewActivity extends BaseActivity {
    private int warehouseType;
    private String upperUrl;

    private WarehouseItemAdapter adapter;
    private ListView listView;

    private LoadingDialog loadingDialog;
    /**
     * Holds the latest request so onDestroy can cancel it; a canceled call reports through
     * onFailure, which returns early.
     */
    private Call<BaseResponse<GetItemsValue>> itemsCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_shelf_group);
        initViews();
        loadItems();
    }

    @Override
    protected void onDestroy() {
        if (itemsCall != null) {
            itemsCall.cancel();
        }
        // The dialog can still be showing if a load is pending at destroy time. Because onFailure
        // returns early for the canceled call, it would not dismiss the dialog itself.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    private void initViews() {
        Intent intent = getIntent();
        // Without a type extra the screen acts as the district level. upperUrl is passed unchanged
        // to both the request and the add screen.
        warehouseType = intent.getIntExtra("warehouse_item_type", WarehouseItemType.DISTRICT.value());
        upperUrl = intent.getStringExtra("warehouse_uplayer_url");

        applyActivityLabel();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        listView = (ListView) findViewById(R.id.list_view);
        // The header and footer are empty, non-selectable spacers one vertical margin tall. The
        // header occupies list position 0, so each click position is one ahead of the adapter
        // index, which is why item lookups subtract 1.
        View header = new View(this);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
        header.setLayoutParams(layoutParams);
        listView.addHeaderView(header, null, false);
        View footer = new View(this);
        footer.setLayoutParams(layoutParams);
        listView.addFooterView(footer, null, false);
        listView.setOnItemClickListener((parent, view, position, id) -> openSubItems(parent, view, position, id));
        listView.setOnItemLongClickListener((parent, view, position, id) -> showItemMenu(parent, view, position, id));

        // Starts empty. getCount is 0 until loadItems delivers items.
        adapter = new WarehouseItemAdapter(this, warehouseType);
        listView.setAdapter(adapter);
    }

    private void applyActivityLabel() {
        if (warehouseType == WarehouseItemType.DISTRICT.value()) {
            setTitle(R.string.warehouse_district_string);
        } else if (warehouseType == WarehouseItemType.HOUSE.value()) {
            setTitle(R.string.warehouse_house_string);
        } else if (warehouseType == WarehouseItemType.GROUP.value()) {
            setTitle(R.string.warehouse_group_string);
        } else if (warehouseType == WarehouseItemType.SHELF.value()) {
            setTitle(R.string.warehouse_shelf_string);
        } else if (warehouseType == WarehouseItemType.UNIT.value()) {
            setTitle(R.string.warehouse_unit_string);
        } else {
            // Unknown types fall back to the district title, matching the district default used
            // for a missing extra.
            setTitle(R.string.warehouse_district_string);
        }
    }

    /**
     * Holds the latest item list, which is null until the first load, and renders each row
     * according to the screen's type. setItems swaps in the new list reference and triggers a
     * redraw.
     */
    private static class WarehouseItemAdapter extends BaseAdapter {
        private Context context;
        private List<WarehouseItem> items;
        private int warehouseType;

        public WarehouseItemAdapter(Context context, int warehouseType) {
            this.context = context;
            this.warehouseType = warehouseType;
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
            // The row index serves as the id; the click handlers use position instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder itemViewHolder;
            // Rows are recycled. A new view stores its ItemViewHolder as its tag, and a reused
            // view gets its holder back from the tag, so the child lookups run once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_warehouse_overview, null);
                itemViewHolder = new ItemViewHolder(convertView);
                convertView.setTag(itemViewHolder);
            } else {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }

            // District and house rows show the item's name, while group, shelf and unit rows
            // format the item's id into a type-specific string. Rows are only requested while
            // getCount is above 0, so items is non-null here.
            if (warehouseType == WarehouseItemType.DISTRICT.value()
                    || warehouseType == WarehouseItemType.HOUSE.value()) {
                itemViewHolder.titleText.setText(items.get(position).warehouseItemName);
            } else if (warehouseType == WarehouseItemType.GROUP.value()) {
                itemViewHolder.titleText.setText(context.getString(R.string.warehouse_group_name, items.get(position).getId()));
            } else if (warehouseType == WarehouseItemType.SHELF.value()) {
                itemViewHolder.titleText.setText(context.getString(R.string.warehouse_shelf_name, items.get(position).getId()));
            } else if (warehouseType == WarehouseItemType.UNIT.value()) {
                itemViewHolder.titleText.setText(context.getString(R.string.warehouse_unit_name, items.get(position).getId()));
            }

            itemViewHolder.addressText.setText(items.get(position).warehouseItemAddress);
            // The last row hides its divider. With 3 items, positions 0 and 1 show it and position
            // 2 hides it.
            itemViewHolder.divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }

        public void setItems(List<WarehouseItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    private static class ItemViewHolder {
        private TextView titleText;
        private TextView addressText;
        private View divider;

        public ItemViewHolder(View convertView) {
            titleText = (TextView) convertView.findViewById(R.id.main_content_text);
            addressText = (TextView) convertView.findViewById(R.id.secondary_content_text);
            divider = convertView.findViewById(R.id.divider);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add action appears only for types whose value is at most GROUP's; for every other
        // type, returning false shows no options menu.
        if (warehouseType <= WarehouseItemType.GROUP.value()) {
            getMenuInflater().inflate(R.menu.menu_add_warehouse_item, menu);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        int itemID = mi.getItemId();
        if (itemID == android.R.id.home) {
            finish();
            return true;
        } else if (itemID == R.id.add_warehouse_item) {
            // Request code 0 marks an add. Passing this level's type and parent url creates the
            // new item with the same type and parent as the listed ones.
            Intent intent = new Intent(this, WareHouseItemManagementActivity.class);
            intent.putExtra("warehouse_item_type", warehouseType);
            intent.putExtra("warehouse_item_uri", upperUrl);
            startActivityForResult(intent, 0);
            return true;
        }
        return super.onOptionsItemSelected(mi);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is an add and 1 is an edit. Only RESULT_OK from either one reloads, so backing
        // out of the editor leaves the list unchanged.
        if (requestCode == 0 || requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                loadItems();
            }
        }
    }

    private void loadItems() {
        loadingDialog.show();
        // Each load replaces itemsCall. The dialog shown here is dismissed in every callback path
        // except a canceled failure.
        itemsCall = ApiClient.INSTANCE.getWarehouseApi().getItems(new GetItemsBody(upperUrl, warehouseType));
        itemsCall.enqueue(new Callback<BaseResponse<GetItemsValue>>() {
            @Override
            public void onResponse(Call<BaseResponse<GetItemsValue>> call, Response<BaseResponse<GetItemsValue>> response) {
                loadingDialog.dismiss();
                // A non-2xx status, an empty body and a body reporting failure all count as one
                // network error. On success, the adapter's list is replaced by the value's items.
                if (response.isSuccessful()
                        && response.body() != null
                        && response.body().isSuccessful()) {
                    adapter.setItems(response.body().value.items);
                } else {
                    Toast.makeText(WareHouseOverviewActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<GetItemsValue>> call, Throwable t) {
                // The cancel from onDestroy lands here, and returning early avoids a toast and a
                // dismiss on a closing screen.
                if (call.isCanceled()) {
                    return;
                }
                loadingDialog.dismiss();
                Toast.makeText(WareHouseOverviewActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void openSubItems(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, WareHouseOverviewActivity.class);
        int type;
        // Each level maps to the next: district to house, house to group, group to shelf and shelf
        // to unit. Unit and any other type have no child level, so the tap does nothing.
        if (warehouseType == WarehouseItemType.DISTRICT.value()) {
            type = WarehouseItemType.HOUSE.value();
        } else if (warehouseType == WarehouseItemType.HOUSE.value()) {
            type = WarehouseItemType.GROUP.value();
        } else if (warehouseType == WarehouseItemType.GROUP.value()) {
            type = WarehouseItemType.SHELF.value();
        } else if (warehouseType == WarehouseItemType.SHELF.value()) {
            type = WarehouseItemType.UNIT.value();
        } else {
            return;
        }
        // Subtracting 1 skips the header; for example, the second data row is position 2 and
        // adapter index 1. The item's own url becomes the child screen's parent url.
        WarehouseItem warehouseItem = (WarehouseItem) adapter.getItem(position - 1);
        intent.putExtra("warehouse_item_type", type);
        intent.putExtra("warehouse_uplayer_url", warehouseItem.warehouseItemUrl);
        startActivity(intent);
    }

    private boolean showItemMenu(AdapterView<?> parent, View view, int position, long id) {
        // Only types whose value does not exceed HOUSE's get the edit menu; returning false leaves
        // the long press unconsumed.
        if (warehouseType <= WarehouseItemType.HOUSE.value()) { // only allow edit district & house
            WarehouseItem warehouseItem = (WarehouseItem) adapter.getItem(position - 1);
            new AlertDialog.Builder(this).setItems(new String[]{getString(R.string.warehouse_modify_item_info)}, (dialog, which) -> onMenuChosen(position, dialog, which)).create().show();
            return true;
        }
        return false;
    }

    private void onMenuChosen(int position, DialogInterface dialog, int which) {
        // The dialog has a single entry, so which is 0 when it is picked. The captured click
        // position still includes the header offset.
        if (which == 0) {
            openEditor((WarehouseItem) adapter.getItem(position - 1));
        }
    }

    /**
     * The editor receives request code 1 and the item's own type, url and current values, which
     * become the fields' starting text.
     */
    private void openEditor(WarehouseItem item) {
        Intent intent = new Intent(this, WareHouseItemManagementActivity.class);
        intent.putExtra("create_or_modify", 1);
        intent.putExtra("warehouse_item_type", item.warehouseItemType);
        intent.putExtra("warehouse_item_uri", item.warehouseItemUrl);
        intent.putExtra("warehouse_item_name", item.warehouseItemName);
        intent.putExtra("warehouse_item_address", item.warehouseItemAddress);
        startActivityForResult(intent, 1);
    }
}

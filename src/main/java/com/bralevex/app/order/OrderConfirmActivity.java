/*
 * Order confirmation screen: it takes the goods from the "goods_list" intent extra, lists them
 * under a header for the delivery address, keeps the total count label in step with the adapter,
 * and submits the order. The default address is read from a content provider on a single-thread
 * executor and handed back to the UI thread. The user can pick another address through
 * DeliveryAddressActivity, and that choice replaces the default. submit builds an OrderSubmitBody
 * from the selected address id and the per-item counts held by the adapter, shows a loading
 * dialog, and on success posts two bus events and closes the screen.
 */
package com.bralevex.app.order;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.database.DeliveryAddressTable;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.profile.DeliveryAddressActivity;
import com.bralevex.app.stub.EmptyStub;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order.Goods;
import com.bralevex.app.webservice.order.OrderSubmitBody;
import com.bralevex.app.webservice.user.DeliveryAddress;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OrderConfirmActivity extends BaseActivity implements GoodsAdapter.OnTotalChangedListener {

    private ArrayList<Goods> goodsList;

    /**
     * Runs the address query off the main thread; it is shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private ListView listView;
    private GoodsAdapter adapter;

    private TextView totalCountView;

    /**
     * Set either by the default-address load or by the picker result; submit refuses to send while
     * it is null.
     */
    private DeliveryAddress selectedAddress;

    private LoadingDialog loadingDialog;

    private TextView noAddressTipsView;
    private TextView receiverNameView;
    private TextView receiverPhoneView;
    private TextView receiverAddressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirm);
        // The order matters: initViews hands goodsList to the adapter, so the extras must be read
        // first. The address load touches header views, so it starts only after they exist.
        readExtras();
        initViews();
        loadDefaultAddressAsync();
    }

    private void readExtras() {
        goodsList = getIntent().getParcelableArrayListExtra("goods_list");
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        listView = (ListView) findViewById(R.id.list_view);
        // Inflated without a parent and added as a list header, so the address block scrolls
        // together with the goods. addHeaderView is called before setAdapter, which older ListView
        // versions require.
        View view = LayoutInflater.from(this).inflate(R.layout.list_item_header_confirm_order, null);
        view.findViewById(R.id.address_container).setOnClickListener((v) -> openAddressPicker(v));
        receiverNameView = (TextView) view.findViewById(R.id.delivery_name);
        receiverPhoneView = (TextView) view.findViewById(R.id.mobile_phone_number);
        receiverAddressView = (TextView) view.findViewById(R.id.delivery_address);
        noAddressTipsView = (TextView) view.findViewById(R.id.no_delivery_address_tips);

        listView.addHeaderView(view);

        adapter = new GoodsAdapter(this);
        adapter.setOnTotalChangedListener(this);
        listView.setAdapter(adapter);
        // The adapter keeps this same list, so count changes made in the rows also change the
        // objects in goodsList.
        adapter.setGoods(goodsList);

        totalCountView = (TextView) findViewById(R.id.total_count);
        // Sets the initial total from the incoming counts; later changes arrive through
        // onTotalChanged.
        totalCountView.setText(getString(R.string.total_goods_count, adapter.getTotalCount()));
    }

    private void openAddressPicker(View view) {
        Intent intent = new Intent(this, DeliveryAddressActivity.class);
        intent.putExtra("mode", 1);
        // Request code 0 is the one onActivityResult checks for.
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 0 is used. The picked address overrides any default, and a
        // default that loads later will not replace it because that callback checks for null
        // first.
        if (resultCode == RESULT_OK && requestCode == 0) {
            selectedAddress = data.getParcelableExtra("address_selected");
            showSelectedAddress();
        }
    }

    @Override
    public void onTotalChanged(int totalCount) {
        totalCountView.setText(getString(R.string.total_goods_count, totalCount));
    }

    public void submit(View view) {
        // Sending needs an address and at least one goods item. If the address is set but the list
        // is empty or null, nothing happens and no message is shown.
        if (selectedAddress != null && goodsList != null && goodsList.size() > 0) {
            OrderSubmitBody submitBody = new OrderSubmitBody(selectedAddress.id);
            for (Goods goods : goodsList) {
                // Each count is read from the adapter by id. For duplicate ids, every duplicate
                // gets the first matching item's count.
                submitBody.addOrderItem(goods.id, adapter.getCountById(goods.id));
            }

            loadingDialog.show();
            ApiClient.INSTANCE.getOrderApi().submitOrder(submitBody).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // The dialog is dismissed first so that it closes on every response path.
                    loadingDialog.dismiss();

                    if (response.isSuccessful()) {
                        // Success needs both a successful HTTP status and the body's own success
                        // flag. Otherwise the user sees a toast and the raw response is logged.
                        if (response.body() != null && response.body().isSuccessful()) {
                            // Both events go on the default bus before the screen finishes.
                            BusType.DEFAULT.getBus().post(new OrderPlaceholder());
                            BusType.DEFAULT.getBus().post(new EmptyStub());
                            Toast.makeText(OrderConfirmActivity.this, R.string.submit_order_succeeded, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(OrderConfirmActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    } else {
                        Toast.makeText(OrderConfirmActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    loadingDialog.dismiss();
                    Toast.makeText(OrderConfirmActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.stackTraceToString(t));
                }
            });
        } else if (selectedAddress == null) {
            Toast.makeText(this, R.string.select_delivery_address, Toast.LENGTH_SHORT).show();
        }
    }

    private void showSelectedAddress() {
        // With no address, only the tips view is shown; the name, phone and address texts are left
        // unchanged.
        if (selectedAddress != null) {
            noAddressTipsView.setVisibility(View.GONE);
            receiverNameView.setText(getString(R.string.delivery_name) + " : " + selectedAddress.name);
            receiverPhoneView.setText(selectedAddress.phone);
            receiverAddressView.setText(getString(R.string.delivery_address_detail) + " : " + selectedAddress.address);
        } else {
            noAddressTipsView.setVisibility(View.VISIBLE);
        }
    }

    private void loadDefaultAddressAsync() {
        executor.execute(this::loadDefaultAddress);
    }

    // Runs on the executor; the first stored address becomes the default selection.
    private void loadDefaultAddress() {
        // Sorted by id ascending, so the first row (the one used as the default) is the lowest id.
        Cursor cursor = getContentResolver().query(DeliveryAddressTable.DELIVERY_ADDRESS_URI,
                null, null, null, "id ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                DeliveryAddress address = new DeliveryAddress();
                // Columns are looked up by name, so the provider must expose id, name, phone,
                // address and zipCode.
                address.id = cursor.getInt(cursor.getColumnIndex("id"));
                address.name = cursor.getString(cursor.getColumnIndex("name"));
                address.phone = cursor.getString(cursor.getColumnIndex("phone"));
                address.address = cursor.getString(cursor.getColumnIndex("address"));
                address.zipCode = cursor.getString(cursor.getColumnIndex("zipCode"));
                // This runs on the executor thread, so the field and view updates are posted to
                // the UI thread.
                runOnUiThread(() -> {
                    // An address the user already picked is kept.
                    if (selectedAddress == null) {
                        selectedAddress = address;
                        onDefaultAddressLoaded();
                    }
                });
            } else {
                // An empty table shows the tips prompting the user to choose an address.
                runOnUiThread(() -> noAddressTipsView.setVisibility(View.VISIBLE));
            }
            // Closed after the rows are read; a null cursor skips everything, including the tips.
            cursor.close();
        }
    }

    private void onDefaultAddressLoaded() {
        showSelectedAddress();
    }

    @Override
    protected void onDestroy() {
        // Drops a query that has not started and interrupts a running one; a UI update that was
        // already posted may still run.
        executor.shutdownNow();
        super.onDestroy();
    }
}

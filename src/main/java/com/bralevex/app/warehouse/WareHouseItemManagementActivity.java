/*
 * Collects a name and address for a warehouse item and either creates a new item under a parent
 * uri or updates an existing item through the warehouse web API. readExtras loads the launching
 * intent's type, uri, prefilled name and address, and mode; initViews then sets the title, hides
 * the name field for GROUP, binds the button to submitCreate or submitUpdate, and prefills the
 * fields. One shared TextWatcher keeps the button enabled only while the required fields are
 * filled. Either submit method shows the loading dialog and enqueues the call. On a success
 * confirmed by the server, it returns RESULT_OK and finishes so the caller can reload.
 */
package com.bralevex.app.warehouse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.warehouse.CreateWarehouseItemBody;
import com.bralevex.app.webservice.warehouse.CreateWarehouseItemValue;
import com.bralevex.app.webservice.warehouse.UpdateWarehouseItemBody;
import com.bralevex.app.webservice.warehouse.WarehouseItemType;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WareHouseItemManagementActivity extends BaseActivity {
    /**
     * In create mode this holds the parent's url, since the overview screen passes its own upper
     * url. In modify mode it is the edited item's own url, so the two submit methods put it in
     * different body fields.
     */
    private String warehouseUri;
    private String warehouseName;
    private String warehouseAddress;
    /**
     * Compared against WarehouseItemType values; GROUP changes which fields are shown, checked and
     * sent.
     */
    private int warehouseType;
    /**
     * Only 1 selects modify; 0 (the default when the extra is absent) and any other value take the
     * create path.
     */
    private int operationMode; // create or modify

    private MaterialEditText nameEditText;
    private MaterialEditText addressEditText;
    private TextView createButton;

    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warehouse_item_management);
        readExtras();
        initViews();
    }

    private void readExtras() {
        Intent intent = getIntent();
        // A missing type extra falls back to SYSTEM, which gets no title in applyTypeTitle
        // and keeps the name field visible.
        warehouseType = intent.getIntExtra("warehouse_item_type",
                WarehouseItemType.SYSTEM.value());
        warehouseUri = intent.getStringExtra("warehouse_item_uri");
        warehouseName = intent.getStringExtra("warehouse_item_name");
        warehouseAddress = intent.getStringExtra("warehouse_item_address");
        operationMode = intent.getIntExtra("create_or_modify", 0);
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        applyTypeTitle();
        mLoadingDialog = LoadingDialog.createLoadingDialog(this);
        mLoadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        nameEditText = (MaterialEditText) findViewById(R.id.name);
        // Both fields share one watcher, so editing either one re-evaluates the button's enabled
        // state.
        nameEditText.addTextChangedListener(textWatcher);
        addressEditText = (MaterialEditText) findViewById(R.id.address);
        addressEditText.addTextChangedListener(textWatcher);
        // A GROUP item has no name input, and both submit methods leave the name out of the body
        // for it.
        if (warehouseType == WarehouseItemType.GROUP.value()) {
            nameEditText.setVisibility(View.GONE);
        }
        createButton = (TextView) findViewById(R.id.create_btn);
        if (operationMode == 1) { // modify
            createButton.setText(R.string.warehouse_modify_item_info);
            createButton.setOnClickListener(this::submitUpdate);
        } else { // add/create new item
            createButton.setOnClickListener(this::submitCreate);
        }
        // initial value
        nameEditText.setText(warehouseName);
        addressEditText.setText(warehouseAddress);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Both fields are read instead of s, because s is only whichever field changed.
            // Address is always required, and name is required unless the type is GROUP. Example:
            // type HOUSE with address "A" and an empty name disables the button. Type GROUP with
            // the same input enables it.
            String name = nameEditText.getText().toString();
            String address = addressEditText.getText().toString();
            if (TextUtils.isEmpty(address)) {
                createButton.setEnabled(false);
            } else {
                if (warehouseType == WarehouseItemType.GROUP.value()) {
                    createButton.setEnabled(true);
                } else {
                    if (TextUtils.isEmpty(name)) {
                        createButton.setEnabled(false);
                    } else {
                        createButton.setEnabled(true);
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void applyTypeTitle() {
        // Only district, house and group get a title here; any other type keeps the activity's
        // default title. The add titles are applied in modify mode as well, because the mode is
        // not checked.
        if (warehouseType == WarehouseItemType.DISTRICT.value()) {
            setTitle(R.string.warehouse_add_district);
        } else if (warehouseType == WarehouseItemType.HOUSE.value()) {
            setTitle(R.string.warehouse_add_house);
        } else if (warehouseType == WarehouseItemType.GROUP.value()) {
            setTitle(R.string.warehouse_add_group);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        int itemID = mi.getItemId();
        // Finishing without setResult reports a cancel, so the calling list does not reload.
        if (itemID == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(mi);
    }

    private void submitCreate(View v) {
        CreateWarehouseItemBody body = new CreateWarehouseItemBody();
        body.warehouseUrl = warehouseUri;
        body.warehouseItemType = warehouseType;
        body.warehouseItemAddress = addressEditText.getText().toString();
        // The body takes the current field text plus the intent's type and parent uri.
        if (warehouseType != WarehouseItemType.GROUP.value()) {
            body.warehouseItemName = nameEditText.getText().toString();
        }
        // Every callback branch dismisses this dialog first, so each outcome closes it.
        mLoadingDialog.show();
        ApiClient.INSTANCE.getWarehouseApi().createWarehouseItem(body).enqueue(new Callback<BaseResponse<CreateWarehouseItemValue>>() {
            @Override
            public void onResponse(Call<BaseResponse<CreateWarehouseItemValue>> call, Response<BaseResponse<CreateWarehouseItemValue>> response) {
                mLoadingDialog.dismiss();
                // Failures are checked in three layers. A non-2xx status or an empty body shows
                // the generic network error. A parsed body whose own isSuccessful is false shows
                // operation_failed followed by the server's msg. Each failure is logged and keeps
                // the screen open for another attempt.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        BaseResponse r = response.body();
                        if (r.isSuccessful()) {
                            Toast.makeText(WareHouseItemManagementActivity.this, R.string.warehouse_add_item_succeeded, Toast.LENGTH_SHORT).show();

                            // RESULT_OK is what WareHouseOverviewActivity checks before reloading
                            // its list.
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(WareHouseItemManagementActivity.this, getString(R.string.operation_failed) + " : " + response.body().msg, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    } else {
                        Toast.makeText(WareHouseItemManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Toast.makeText(WareHouseItemManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<CreateWarehouseItemValue>> call, Throwable t) {
                // Transport and conversion errors arrive here, so the stack trace is logged
                // instead of a response.
                mLoadingDialog.dismiss();
                Toast.makeText(WareHouseItemManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Mirrors submitCreate, except that the uri is sent as the item's own url. The call expects a
     * BaseResponse without a value payload, and the success toast text differs.
     */
    private void submitUpdate(View v) {
        UpdateWarehouseItemBody body = new UpdateWarehouseItemBody();
        body.warehouseItemUrl = warehouseUri;
        body.warehouseItemType = warehouseType;
        body.warehouseItemAddress = addressEditText.getText().toString();
        if (warehouseType != WarehouseItemType.GROUP.value()) {
            body.warehouseItemName = nameEditText.getText().toString();
        }
        mLoadingDialog.show();
        ApiClient.INSTANCE.getWarehouseApi().updateWarehouseItem(body).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                mLoadingDialog.dismiss();
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        BaseResponse r = response.body();
                        if (r.isSuccessful()) {
                            Toast.makeText(WareHouseItemManagementActivity.this, R.string.warehouse_modify_item_succeeded, Toast.LENGTH_SHORT).show();

                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(WareHouseItemManagementActivity.this, getString(R.string.operation_failed) + " : " + response.body().msg, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    } else {
                        Toast.makeText(WareHouseItemManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Toast.makeText(WareHouseItemManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                mLoadingDialog.dismiss();
                Toast.makeText(WareHouseItemManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }
}

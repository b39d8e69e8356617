/*
 * Runs a stock-in flow in two steps with no layout of its own. onCreate launches
 * SelectShelfGroupActivity with the package id, and onActivityResult takes the chosen unit.
 * stockIn then posts the unit and package id to the warehouse API. packageId and the loading
 * dialog are set up in onCreate and shared by these steps. Every outcome of the unit request
 * (cancel, no unit, server refusal, network failure, success) ends in finish(), and only success
 * sets RESULT_OK with the unit.
 */
package com.bralevex.app.warehouse;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.warehouse.InboundPackageBody;
import com.bralevex.app.webservice.warehouse.WarehouseItem;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stocks the package "package_id" in: a free unit is picked through the group, shelf and unit
 * pickers, the package is stored there, and the unit goes back to the caller as "unit".
 */
public class PackageStockInActivity extends BaseActivity {
    /**
     * Only results carrying this code are handled; any other request code is ignored without
     * finishing.
     */
    private static final int REQUEST_SELECT_UNIT = 0;

    private LoadingDialog loadingDialog;
    private long packageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageId = getIntent().getLongExtra("package_id", 0);
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        // Only on first creation: after the activity is recreated the picker is already running
        // and its result still arrives here, so launching again would open a second picker.
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, SelectShelfGroupActivity.class);
            intent.putExtra("package_id", packageId);
            startActivityForResult(intent, REQUEST_SELECT_UNIT);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so a dialog still showing when the activity goes away does not outlive
        // its window.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SELECT_UNIT) {
            return;
        }
        // A cancelled picker and a result without a "unit" extra both give null, which ends the
        // flow with no result set.
        WarehouseItem unit = resultCode == RESULT_OK ? data.getParcelableExtra("unit") : null;
        if (unit == null) {
            finish();
        } else {
            stockIn(unit);
        }
    }

    private void stockIn(WarehouseItem unit) {
        InboundPackageBody body = new InboundPackageBody();
        body.packageId = packageId;
        body.warehouseItemUrl = unit.warehouseItemUrl;
        // Stays up until a callback runs; both callbacks dismiss it before finishing.
        loadingDialog.show();
        ApiClient.INSTANCE.getWarehouseApi().inboundPackage(body).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                loadingDialog.dismiss();
                // Success needs an HTTP 2xx, a body, and a body that reports success; a 2xx whose
                // body reports failure is treated as failed and logged.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    Toast.makeText(PackageStockInActivity.this, R.string.warehouse_stock_in_succeeded, Toast.LENGTH_SHORT).show();
                    Intent data = new Intent();
                    data.putExtra("unit", unit);
                    // The caller receives the same unit it picked, so it knows where the package
                    // was stored.
                    setResult(RESULT_OK, data);
                } else {
                    Toast.makeText(PackageStockInActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
                // Reached on both branches; on failure no result was set, so the caller sees
                // RESULT_CANCELED.
                finish();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A transport failure gets the network-error toast instead of the generic failure
                // toast, and its stack trace is logged.
                loadingDialog.dismiss();
                Toast.makeText(PackageStockInActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
                finish();
            }
        });
    }
}

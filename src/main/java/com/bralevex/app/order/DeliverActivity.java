/*
 * Collects the logistics name, tracking number and price for one order and submits them as a
 * delivery. The complete menu action runs validateAndConfirmDeliver, which checks the fields and
 * shows a yes/no dialog, and only a yes calls deliver() with the order id from the launching
 * intent. A LoadingDialog covers the request. On success the activity sets RESULT_OK and finishes,
 * and OrderListFragment reacts to that result by reloading its orders; every failure shows a
 * toast, logs details and leaves the screen open for another try.
 */
package com.bralevex.app.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order.DeliverBody;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import java.util.Locale;

import retrofit2.Response;

public class DeliverActivity extends BaseActivity {

    private EditText logisticsNameInput;
    private EditText logisticsNumberInput;
    private EditText logisticsPriceInput;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliver);
        initViews();
    }

    private void initViews() {
        // Enables the up arrow, whose android.R.id.home click is handled in onOptionsItemSelected
        // by finishing without a result.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        logisticsNameInput = (EditText) findViewById(R.id.logistics_name);
        logisticsNumberInput = (EditText) findViewById(R.id.logistics_number);
        logisticsPriceInput = (EditText) findViewById(R.id.logistics_price);
        // Locale.US makes the default text "0.00" with a dot separator, which Float.valueOf in
        // validateAndConfirmDeliver parses; a locale that uses a comma would give "0,00", which it
        // rejects.
        logisticsPriceInput.setText(String.format(Locale.US, "%.02f", 0f));

        // Created once and reused: deliver() shows it and both request callbacks dismiss it.
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_complete:
                validateAndConfirmDeliver();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void validateAndConfirmDeliver() {
        //reset
        logisticsNameInput.setError(null);
        logisticsNumberInput.setError(null);
        logisticsPriceInput.setError(null);
        //have input
        String logisticsName = logisticsNameInput.getText().toString();
        // Checks stop at the first empty field, in order name and then number; the price is
        // checked by parsing rather than by emptiness.
        if (TextUtils.isEmpty(logisticsName)) {
            logisticsNameInput.setError(getString(R.string.can_not_be_empty));
            return;
        }
        String logisticsNumber = logisticsNumberInput.getText().toString();
        if (TextUtils.isEmpty(logisticsNumber)) {
            logisticsNumberInput.setError(getString(R.string.can_not_be_empty));
            return;
        }
        try {
            // Float.valueOf throws NumberFormatException for empty text or text such as "abc",
            // which the catch below turns into a wrong_price error; "12.5" gives 12.5f.
            float logisticsPrice = Float.valueOf(logisticsPriceInput.getText().toString());

            // Falls back to 0 when the launching intent carries no "oid" extra.
            long oid = getIntent().getLongExtra("oid", 0);

            // The lambda captures the values read above, so edits made while the dialog is open do
            // not reach deliver().
            new AlertDialog.Builder(this)
                    .setTitle(R.string.deliver)
                    .setMessage(R.string.confirm_deliver)
                    .setNegativeButton(R.string.alert_no, null)
                    .setPositiveButton(R.string.alert_yes, (dialog, which) -> deliver(oid, logisticsName, logisticsNumber, logisticsPrice, dialog, which))
                    .show();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            logisticsPriceInput.setError(getString(R.string.wrong_price));
        }
    }

    private void deliver(long oid, String logistcsName, String logisticsNumber,
                         float logisticsPrice, DialogInterface dialog, int which) {
        loadingDialog.show();
        ApiClient.INSTANCE.getOrderApi()
                .deliverOrder(oid, new DeliverBody(
                        logistcsName,
                        logisticsNumber,
                        logisticsPrice
                ))
                .enqueue(new retrofit2.Callback<BaseResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<BaseResponse> call, Response<BaseResponse> response) {
                        loadingDialog.dismiss();
                        // Success needs a 2xx HTTP status and also a body whose own isSuccessful()
                        // is true; a null body counts as failure.
                        if (response.isSuccessful()) {
                            BaseResponse baseResponse = response.body();
                            if (baseResponse == null || !baseResponse.isSuccessful()) {
                                Toast.makeText(DeliverActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(response));
                            } else {
                                Toast.makeText(DeliverActivity.this, R.string.deliver_succeeded, Toast.LENGTH_SHORT).show();
                                // OrderListFragment starts this screen with request code 0 and
                                // reloads its list when it sees RESULT_OK.
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        } else {
                            Toast.makeText(DeliverActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                        loadingDialog.dismiss();
                        // onFailure covers cases with no HTTP response at all, such as network
                        // errors, so the stack trace is logged instead of the response.
                        Toast.makeText(DeliverActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }
}

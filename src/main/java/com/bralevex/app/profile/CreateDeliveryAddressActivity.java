package com.bralevex.app.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.user.DeliveryAddress;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateDeliveryAddressActivity extends BaseActivity {
    private EditText nameEditText;
    private EditText phoneEditText;
    private EditText addressEditText;
    private EditText zipCodeEditText;
    private EditText companyEditText;

    private LoadingDialog loadingDialog;
    /**
     * Null in create mode; otherwise it is the address being edited, and its id is reused when
     * saving.
     */
    private DeliveryAddress address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_delivery_address);

        readExtras();
        initViews();
    }

    private void readExtras() {
        Intent intent = getIntent();
        address = intent.getParcelableExtra("delivery_address");
    }

    private void initViews() {
        setTitle(address == null ? R.string.add_delivery_address : R.string.modify_delivery_address);
        // Show the up button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        nameEditText = (EditText) findViewById(R.id.delivery_name);
        phoneEditText = (EditText) findViewById(R.id.mobile_phone_number);
        addressEditText = (EditText) findViewById(R.id.delivery_address_detail);
        zipCodeEditText = (EditText) findViewById(R.id.post_code);
        companyEditText = (EditText) findViewById(R.id.company);

        if (address != null) {
            nameEditText.setText(address.name);
            // Places the cursor after the prefilled name.
            nameEditText.setSelection(address.name.length());
            phoneEditText.setText(address.phone);
            addressEditText.setText(address.address);
            zipCodeEditText.setText(address.zipCode);
            companyEditText.setText(address.company);
        } else {
            // New addresses start with the account's company, which the user can overwrite.
            companyEditText.setText(AccountSession.INSTANCE.getCompany());
        }

        nameEditText.requestFocus();
        // As in the other editors here, the keyboard is requested 200 ms after focus.
        nameEditText.postDelayed(() -> showKeyboard(), 200);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameEditText, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save:
                // Create or edit is decided on each tap from whether an incoming address exists.
                saveAddress(address == null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void saveAddress(boolean createNew) {
        // Clears errors from an earlier attempt. Company is never checked, so it gets no reset.
        nameEditText.setError(null);
        phoneEditText.setError(null);
        addressEditText.setError(null);
        zipCodeEditText.setError(null);

        String errorMessage = getString(R.string.can_not_be_empty);
        String name = nameEditText.getText().toString();
        // Checks stop at the first empty field: with both phone and zip code empty, only phone is
        // flagged.
        if (TextUtils.isEmpty(name)) {
            nameEditText.setError(errorMessage);
            return;
        }
        String phone = phoneEditText.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            phoneEditText.setError(errorMessage);
            return;
        }
        // This local String hides the field of the same name; this.address further down means the
        // field.
        String address = addressEditText.getText().toString();
        if (TextUtils.isEmpty(address)) {
            addressEditText.setError(errorMessage);
            return;
        }
        String zipCode = zipCodeEditText.getText().toString();
        if (TextUtils.isEmpty(zipCode)) {
            zipCodeEditText.setError(errorMessage);
            return;
        }
        // The keyboard is hidden only after every check passes, so it stays up while the user
        // fixes a flagged field.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        loadingDialog.show();

        // Built fresh from the form, so the incoming address object is left untouched.
        final DeliveryAddress newAddress = new DeliveryAddress();
        newAddress.name = name;
        newAddress.phone = phone;
        newAddress.address = address;
        newAddress.zipCode = zipCode;
        newAddress.company = companyEditText.getText().toString();

        Call<BaseResponse> responseCall;
        if (createNew) {
            responseCall = ApiClient.INSTANCE.getUserApi().addDeliveryAddress(newAddress);
        } else {
            // Edit mode copies the existing id so the update targets the same record.
            newAddress.id = this.address.id;
            responseCall = ApiClient.INSTANCE.getUserApi().updateDeliveryAddress(newAddress);
        }

        responseCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                loadingDialog.dismiss();

                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().isSuccessful()) {
                        Intent intent = new Intent();
                        // In create mode the returned address has no id; the list reloads to get it.
                        intent.putExtra("delivery_address", newAddress);
                        // DeliveryAddressActivity reads this extra in onActivityResult to write
                        // the change into its local table.
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(CreateDeliveryAddressActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Toast.makeText(CreateDeliveryAddressActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Network failure takes the same path as a rejected reply: toast, log, and the
                // form stays open.
                loadingDialog.dismiss();
                Toast.makeText(CreateDeliveryAddressActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }
}

/*
 * Sends a password reset request for an account typed into a single field. The complete menu
 * action validates the field, then posts the request through the user API while a loading dialog
 * is shown. Every response or failure dismisses the dialog and reports the outcome with a toast,
 * logging anything that did not succeed.
 */
package com.bralevex.app.profile;

import android.os.Bundle;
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
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Response;

public class AdminResetPasswordActivity extends BaseActivity {
    private LoadingDialog loadingDialog;
    private EditText accountInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_reset_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        accountInput = (EditText) findViewById(R.id.account);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_complete:
                sendPasswordReset();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendPasswordReset() {
        String account = accountInput.getText().toString();
        // Checks run in order and stop at the first failure, first an empty field and then one
        // without "@"; for example, "abc" fails the second check and no request is sent.
        if (TextUtils.isEmpty(account))
            accountInput.setError(getString(R.string.error_field_required));
        else if (!account.contains("@"))
            accountInput.setError(getString(R.string.error_invalid_email));
        else {
            loadingDialog.show();
            ApiClient.INSTANCE.getUserApi().resetPassword(account).enqueue(new retrofit2.Callback<BaseResponse>() {
                @Override
                public void onResponse(retrofit2.Call<BaseResponse> call, Response<BaseResponse> response) {
                    loadingDialog.dismiss();
                    // A successful HTTP status with a successful body shows the success toast; a
                    // body reporting failure shows the server's msg; a failed status or missing
                    // body shows the network error.
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().isSuccessful()) {
                            Toast.makeText(AdminResetPasswordActivity.this, R.string.reset_password_succeeded, Toast.LENGTH_SHORT).show();
                            // After clearing, a repeated tap fails the empty-field check instead
                            // of sending again.
                            accountInput.setText("");
                        } else {
                            Toast.makeText(AdminResetPasswordActivity.this, response.body().msg, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    } else {
                        Toast.makeText(AdminResetPasswordActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                    // Failures that produce no response land here and get the same network error
                    // toast as a bad HTTP status.
                    loadingDialog.dismiss();
                    Toast.makeText(AdminResetPasswordActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.stackTraceToString(t));
                }
            });
        }
    }
}

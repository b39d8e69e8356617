/*
 * Changes a password from a form with old, new and confirm fields. initViews wires the fields and
 * the loading dialog, then focuses the old-password field and opens the keyboard after a short
 * delay. The complete menu action runs validateInputs and, only if it passes, sends both passwords
 * Base64-encoded in a ChangePasswordBody through the user API. A successful reply closes the
 * screen; any other outcome shows a failure toast and logs the details.
 */
package com.bralevex.app.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.user.ChangePasswordBody;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Response;

public class ChangePasswordActivity extends BaseActivity {
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        initViews();
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        oldPasswordInput = (EditText) findViewById(R.id.old_password);
        newPasswordInput = (EditText) findViewById(R.id.new_password);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_password);

        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        // Focus is set now, and the keyboard is requested 200 ms later through a posted call
        // rather than inside onCreate.
        oldPasswordInput.requestFocus();
        oldPasswordInput.postDelayed(this::showKeyboard, 200);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(oldPasswordInput, 0);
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
                changePassword();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean validateInputs() {
        // Earlier errors are cleared first, so only the field failing this time shows one.
        oldPasswordInput.setError(null);
        newPasswordInput.setError(null);
        confirmPasswordInput.setError(null);

        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        // Checks stop at the first failure, in order: an empty old password, an empty new
        // password, then a mismatch. For example, a new "abc" with a confirm of "abd", or an empty
        // confirm, fails only the last check.
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordInput.setError(getString(R.string.error_invalid_password));
            return false;
        }
        if (TextUtils.isEmpty(newPassword)) {
            newPasswordInput.setError(getString(R.string.error_invalid_password));
            return false;
        }
        if (!newPassword.equals(confirmPassword)) {
            confirmPasswordInput.setError(getString(R.string.error_passwords_not_equal));
            return false;
        }
        return true;
    }

    private void changePassword() {
        if (validateInputs()) {
            loadingDialog.show();
            // Each password's bytes in the platform default charset are Base64-encoded, and
            // NO_WRAP keeps the output on one line; for example, "abc" becomes "YWJj".
            String oldPassword = Base64.encodeToString(oldPasswordInput.getText().toString().getBytes(), Base64.NO_WRAP);
            String newPassword = Base64.encodeToString(newPasswordInput.getText().toString().getBytes(), Base64.NO_WRAP);

            ApiClient.INSTANCE.getUserApi().changePassword(new ChangePasswordBody(oldPassword, newPassword)).enqueue(new retrofit2.Callback<BaseResponse>() {
                @Override
                public void onResponse(retrofit2.Call<BaseResponse> call, Response<BaseResponse> response) {
                    loadingDialog.dismiss();
                    // Only a successful HTTP status with a successful body closes the screen; a
                    // failing or missing body and an HTTP error both show the same failure toast
                    // and log the response.
                    if (response.isSuccessful()) {
                        BaseResponse body = response.body();
                        if (body != null && body.isSuccessful()) {
                            Toast.makeText(ChangePasswordActivity.this, R.string.modify_password_succeed, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(ChangePasswordActivity.this, R.string.modify_password_failed, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    } else {
                        Toast.makeText(ChangePasswordActivity.this, R.string.modify_password_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                    // Failures with no response also dismiss the dialog, leaving the form open for
                    // another try.
                    loadingDialog.dismiss();
                    Toast.makeText(ChangePasswordActivity.this, R.string.modify_password_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.stackTraceToString(t));
                }
            });
        }
    }
}

/*
 * Collects an email address for sign-up and asks the server to mail a registration verification
 * code to it. On success it opens RegisterActivity with the address in the "email" extra and
 * closes itself. A text watcher keeps the next button enabled only while the field is non-empty.
 * The button and the keyboard's go action both run the same check in onNextClicked before
 * sendVerifyCode makes the asynchronous request. The loading dialog is shown for that request, and
 * both callbacks dismiss it before doing anything else.
 */
package com.bralevex.app.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.Logger;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.utils.LocaleUtils;
import com.bralevex.app.utils.SettingsUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.vcode.VcodeType;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegisterEmailActivity extends AppCompatActivity {

    private EditText emailField;
    private TextView nextButton;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_email);
        // One dialog is created per activity and reused for every request made from this screen.
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        emailField = findViewById(R.id.email);
        emailField.addTextChangedListener(emailWatcher);
        // The keyboard request is posted 200 ms later instead of being made here, so that
        // showSoftInput runs after onCreate has returned and the field is in the window.
        emailField.postDelayed(this::showKeyboard, 200);
        emailField.setOnEditorActionListener(this::handleEditorAction);
        nextButton = findViewById(R.id.next_button);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(emailField, 0);
    }

    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field itself rather than s; both hold the same text, so clearing the field
            // to "" disables the button again.
            if (!TextUtils.isEmpty(emailField.getText().toString()))
                nextButton.setEnabled(true);
            else
                nextButton.setEnabled(false);
        }
    };

    /**
     * Accepts only calls that carry a KeyEvent with the go action or IME_NULL. It consumes both
     * the down and up events, so the default editor action does not run, but submits only on
     * ACTION_UP, giving one submit per key press.
     */
    private boolean handleEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (keyEvent != null
                && (i == EditorInfo.IME_ACTION_GO
                || i == EditorInfo.IME_NULL)) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                onNextClicked(null);
            return true;
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // A stored language id of 0 (also the default when unset) keeps the system locale; a
        // positive id is looked up in SettingsUtils.languages and applied before Calligraphy wraps
        // the context.
        int languageId = SettingsUtils.getSettings(base).getInt("language", 0);
        if (languageId > 0) {
            super.attachBaseContext(CalligraphyContextWrapper.wrap(LocaleUtils.setLocale(base, SettingsUtils.languages.get(languageId))));
        } else {
            super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
        }
    }

    public void onBackClicked(View view) {
        finish();
    }

    public void onNextClicked(View view) {
        // Clears any earlier error first, so a message from a previous attempt does not stay after
        // the input is corrected.
        emailField.setError(null);
        String email = emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
        } else if (!isEmailValid(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
        } else {
            sendVerifyCode(email);
        }
    }

    /**
     * 简单判断
     */
    private boolean isEmailValid(String email) {
        // Any string containing "@" passes: "a@" is accepted and "abc" is rejected, which sets the
        // invalid-email error instead of sending a request.
        return email.contains("@");
    }

    /**
     * email is final so the callback can hand it on to RegisterActivity once the server confirms.
     */
    private void sendVerifyCode(final String email) {
        loadingDialog.show();
        ApiClient.INSTANCE.getMiscApi().sendVcode(email, VcodeType.REGISTER.getValue())
            .enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    loadingDialog.dismiss();
                    if (response.isSuccessful()) {
                        BaseResponse baseResponse = response.body();
                        if (baseResponse != null && baseResponse.isSuccessful()) {
                            // Only an HTTP success whose body also reports success reaches this
                            // branch; the activity then finishes so back does not return to this
                            // screen.
                            Toast.makeText(RegisterEmailActivity.this, R.string.vcode_mail_sent,
                                Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(RegisterEmailActivity.this, RegisterActivity.class);
                            intent.putExtra("email", email);
                            startActivity(intent);
                            finish();
                        } else {
                            // A non-success body with code 103 is shown as an existing account and
                            // is not logged; a null body or any other code gets the generic
                            // failure toast and a log entry.
                            if (baseResponse != null && baseResponse.code == 103) {
                                Toast.makeText(RegisterEmailActivity.this, R.string.account_exists,
                                    Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(RegisterEmailActivity.this, R.string.operation_failed,
                                    Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(response));
                            }
                        }
                    } else {
                        // A non-2xx HTTP status lands here, and the whole response is logged.
                        Toast.makeText(RegisterEmailActivity.this, R.string.operation_failed,
                            Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    loadingDialog.dismiss();
                    Toast.makeText(RegisterEmailActivity.this, R.string.operation_failed,
                        Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.stackTraceToString(t));
                }
            });
    }
}

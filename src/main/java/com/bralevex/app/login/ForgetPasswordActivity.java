/*
 * Collects an email address, checks it locally and asks the server to mail a password-reset
 * verification code. The text watcher keeps the next button enabled only while the field holds
 * text. A click on that button and the keyboard's go or enter action both lead to onNextClicked,
 * which validates the address before calling sendResetRequest. The loading dialog built in
 * onCreate is shown before the request and dismissed in every callback branch. On success the
 * email is passed to ResetPasswordActivity and this screen closes; attachBaseContext applies the
 * saved language before any resources load.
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
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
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

public class ForgetPasswordActivity extends AppCompatActivity {

    /**
     * Built once in onCreate and reused; sendResetRequest shows it, and both onResponse and
     * onFailure dismiss it, so no path leaves it on screen.
     */
    private LoadingDialog progressDialog;

    private EditText emailField;

    private TextView nextButton;

    /**
     * Runs on every edit of the email field and recomputes the button state from the field's whole
     * text, not from the changed span.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only emptiness is checked here, so a text of spaces still enables the button; the
            // format check waits for isValidEmail when next is pressed.
            if (!TextUtils.isEmpty(emailField.getText().toString())) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));

        emailField = (EditText) findViewById(R.id.email);
        emailField.addTextChangedListener(textWatcher);
        // Deferred by 200 ms so the keyboard request runs after onCreate has finished building the
        // view, not during it.
        emailField.postDelayed(this::showKeyboard, 200);
        emailField.setOnEditorActionListener(this::handleEditorAction);

        nextButton = (TextView) findViewById(R.id.next_button);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(emailField, 0);
    }

    /**
     * Returning true consumes both the key-down and key-up events so the field does no default
     * enter handling, but only ACTION_UP submits, so one press sends one request. A null event
     * (some soft keyboards) returns false and falls back to default handling.
     */
    private boolean handleEditorAction(TextView view, int id, KeyEvent event) {
        if (event != null && (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_NULL)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onNextClicked(null);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Index 0, the default when nothing is saved, keeps the system locale; a positive index
        // such as 2 selects SettingsUtils.languages.get(2). The Calligraphy wrapper is applied in
        // both branches so custom fonts work either way.
        int languageIndex = SettingsUtils.getSettings(base).getInt("language", 0);
        if (languageIndex > 0) {
            Context context = LocaleUtils.createLocaleContext(base, SettingsUtils.languages.get(languageIndex));
            super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
        } else {
            super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
        }
    }

    public void onBackClicked(View view) {
        finish();
    }

    /**
     * The old error is cleared first so a corrected entry loses its stale message. Example: "bob"
     * has no '@', so only the invalid-email error is shown and no request is sent; "bob@x" goes to
     * sendResetRequest.
     */
    public void onNextClicked(View view) {
        emailField.setError(null);

        String email = emailField.getText().toString();

        if (TextUtils.isEmpty(email)) {
            emailField.setError(this.getString(R.string.error_field_required));
        } else if (!isValidEmail(email)) {
            emailField.setError(this.getString(R.string.error_invalid_email));
        } else {
            sendResetRequest(email);
        }
    }

    private boolean isValidEmail(String email) {
        // Only the presence of '@' is checked, so "a@" passes and the server decides the rest.
        return email.contains("@");
    }

    /**
     * email is final because the anonymous callback reads it later when starting
     * ResetPasswordActivity.
     */
    private void sendResetRequest(final String email) {
        progressDialog.show();
        ApiClient.INSTANCE
                .getMiscApi()
                .sendVcode(email, VcodeType.RESET_PASSWORD.getValue())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        progressDialog.dismiss();
                        // Success needs both an HTTP 2xx status and the body's own success flag;
                        // response.body() can be null even on 2xx, hence the null check.
                        if (response.isSuccessful()) {
                            BaseResponse body = response.body();
                            if (body != null && body.isSuccessful()) {
                                Toast.makeText(ForgetPasswordActivity.this, R.string.vcode_mail_sent, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ForgetPasswordActivity.this, ResetPasswordActivity.class);
                                intent.putExtra("email", email);
                                startActivity(intent);
                                // Finishing after startActivity takes this screen off the back
                                // stack, so going back from the reset screen skips it.
                                finish();
                            } else {
                                Toast.makeText(ForgetPasswordActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                                // A body that reports failure and a response where isSuccessful() is false
                                // get the same toast and the same log line.
                                Logger.common(LogFormatter.responseToString(response));
                            }
                        } else {
                            Toast.makeText(ForgetPasswordActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                        // Reached on a network error or when the request or response could not be
                        // processed; the stack trace is logged instead of a response dump.
                        progressDialog.dismiss();
                        Toast.makeText(ForgetPasswordActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(throwable));
                    }
                });

    }
}

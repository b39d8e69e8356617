/*
 * Login screen that checks an email and password locally, then sends them, with the password
 * Base64-encoded, through the user API's login call. Both fields share one text watcher that
 * enables the sign-in button only while neither is empty. The button and the go or enter action on
 * the password field both lead to attemptLogin, which either marks the fields with errors and
 * focuses one of them or shows the loading dialog and sends the request. On a successful reply
 * AccountSession stores the returned value with the typed password. MainActivity then opens with
 * "update_user_info" set to false and this activity finishes; separate public handlers open the
 * register and forgot-password screens.
 */
package com.bralevex.app.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.LocaleUtils;
import com.bralevex.app.utils.SettingsUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.user.LoginBody;
import com.bralevex.app.webservice.user.LoginResponseValue;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Tag for the Log.i lines that record the HTTP status and the body code and message of each
     * login reply.
     */
    public static final String TAG = "LoginActivity";

    // UI references.
    private EditText emailField;
    private EditText passwordField;
    /**
     * Registered on both fields, and on every change it reads both of them, whichever one was
     * edited. It uses signInButton, which is declared below; that works because the field is only
     * read when text changes, after onCreate has assigned it.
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
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();
            if (!TextUtils.isEmpty(email)
                    && !TextUtils.isEmpty(password)) {
                signInButton.setEnabled(true);
            } else {
                signInButton.setEnabled(false);
            }
        }
    };
    private TextView signInButton;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailField = (EditText) findViewById(R.id.email);
        emailField.addTextChangedListener(textWatcher);
        // Deferred by 200 ms so the keyboard request runs after onCreate has finished building the
        // view.
        emailField.postDelayed(this::showKeyboard, 200);

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.addTextChangedListener(textWatcher);
        // Only the password field, the last one, submits from the keyboard; the email field's
        // action key keeps its default behaviour.
        passwordField.setOnEditorActionListener(this::handleEditorAction);

        signInButton = (TextView) findViewById(R.id.btn_email_sign_in);
        // Wired in code here, unlike onRegisterClicked and onForgetPasswordClicked, which are
        // public View handlers.
        signInButton.setOnClickListener(this::onSignInClicked);

        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.wait_for_login));
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(emailField, 0);
    }

    /**
     * Consumes both the key-down and key-up events but submits only on ACTION_UP, so one press
     * sends one login; a null event returns false and leaves default handling in place.
     */
    private boolean handleEditorAction(TextView view, int id, KeyEvent event) {
        if (event != null && (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_NULL)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                attemptLogin();
            }
            return true;
        }
        return false;
    }

    private void onSignInClicked(View view) {
        attemptLogin();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Index 0, the default, keeps the system locale; a positive index picks that entry of
        // SettingsUtils.languages. Both branches add the Calligraphy wrapper.
        int languageIndex = SettingsUtils.getSettings(base).getInt("language", 0);
        if (languageIndex > 0) {
            Context context = LocaleUtils.createLocaleContext(base, SettingsUtils.languages.get(languageIndex));
            super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
        } else {
            super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
        }
    }

    /**
     * Runs every check before deciding, so all the errors show at once. The email check comes
     * after the password check, so when both fail the focus lands on the email field. Example:
     * email "x", password "abc" marks both fields and focuses the email field.
     */
    private void attemptLogin() {
        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isValidPassword(password)) {
            passwordField.setError(this.getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(this.getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!isValidEmail(email)) {
            emailField.setError(this.getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            // focusView is never null here, because every branch that sets cancel to true also
            // sets focusView.
            focusView.requestFocus();
        } else {
            progressDialog.show();
            ApiClient.INSTANCE
                    .getUserApi()
                    .login(new LoginBody(email, Base64.encodeToString(password.getBytes(), Base64.NO_WRAP)))
                    .enqueue(new Callback<BaseResponse<LoginResponseValue>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<LoginResponseValue>> call, Response<BaseResponse<LoginResponseValue>> response) {
                            progressDialog.dismiss();
                            Log.i(TAG, "login http response code = " + response.code());
                            if (response.isSuccessful()) {
                                BaseResponse body = response.body();
                                // The body code and message are logged before the success check,
                                // so failed replies are recorded too.
                                if (body != null) Log.i(TAG, "login response code = " + body.code + ", msg = " + body.msg);
                                if (body != null && body.isSuccessful()) {
                                    // The cast is needed because body is held as a raw
                                    // BaseResponse; the plain password, not the encoded one, goes
                                    // to the session.
                                    AccountSession.INSTANCE.saveLoginInfo((LoginResponseValue) body.value, password);
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    // Opens the main screen with "update_user_info" set to false.
                                    intent.putExtra("update_user_info", false);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Toast.makeText(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT).show();
                                    Logger.common(LogFormatter.responseToString(response));
                                }
                            } else {
                                Toast.makeText(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(response));
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<LoginResponseValue>> call, Throwable throwable) {
                            progressDialog.dismiss();
                            Toast.makeText(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.stackTraceToString(throwable));
                        }
                    });
        }
    }

    private boolean isValidEmail(String email) {
        return email.contains("@");
    }

    private boolean isValidPassword(String password) {
        // Requires at least five characters: "abcd" is rejected, "abcde" passes.
        return password.length() > 4;
    }

    /**
     * Public View handler; it starts registration without closing the login screen, so going back
     * returns here.
     */
    public void onRegisterClicked(View view) {
        startActivity(new Intent(this, RegisterEmailActivity.class));
    }

    public void onForgetPasswordClicked(View view) {
        startActivity(new Intent(this, ForgetPasswordActivity.class));
    }
}

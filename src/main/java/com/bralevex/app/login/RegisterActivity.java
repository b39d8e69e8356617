/*
 * Second step of registration: the email arrives as the "email" intent extra, and the user types
 * the mailed verification code and the password twice. register checks that the two passwords
 * match and sends a RegisterBody with the Base64 password. On success it calls login with the same
 * credentials, and the loading dialog stays up across both requests until a login callback
 * dismisses it. A successful login stores the session, opens MainActivity and finishes. The resend
 * button is locked by a 60-second countdown run by CountdownHandler, started in onCreate and again
 * after each successful resend; onDestroy drops any pending tick.
 */
package com.bralevex.app.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.bralevex.app.webservice.user.RegisterBody;
import com.bralevex.app.webservice.vcode.VcodeType;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Read once from the intent in onCreate; register sends only when it is non-empty, and
     * resendVerifyCode sends it as it is.
     */
    private String email;

    private TextView confirmButton;
    private TextView resendButton;

    private EditText vcodeField;
    private EditText passwordField;
    private EditText repeatPasswordField;

    private LoadingDialog progressDialog;

    /**
     * Shared by all three input fields, and on each change it re-reads all of them; the confirm
     * button is enabled only while the code and both passwords are non-empty.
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
            String vcode = vcodeField.getText().toString();
            String password = passwordField.getText().toString();
            String repeatPassword = repeatPasswordField.getText().toString();
            if (!TextUtils.isEmpty(vcode)
                    && !TextUtils.isEmpty(password)
                    && !TextUtils.isEmpty(repeatPassword)) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }
    };

    /**
     * Created during field initialisation, so the Handler binds to the looper of the thread that
     * builds the activity, and countdown updates run on that thread.
     */
    private CountdownHandler countdownHandler = new CountdownHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        email = getIntent().getStringExtra("email");
        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));

        vcodeField = (EditText) findViewById(R.id.vcode);
        vcodeField.addTextChangedListener(textWatcher);
        vcodeField.postDelayed(this::showKeyboard, 200);

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.addTextChangedListener(textWatcher);

        repeatPasswordField = (EditText) findViewById(R.id.repeat_password);
        repeatPasswordField.addTextChangedListener(textWatcher);
        repeatPasswordField.setOnEditorActionListener(this::handleEditorAction);

        confirmButton = (TextView) findViewById(R.id.confirm_button);
        resendButton = (TextView) findViewById(R.id.resend_button);
        // The resend button starts locked, showing 60. The first tick arrives one second later
        // with arg1 60, and the handler lowers it to 59 before showing it, so the display counts
        // down one per second.
        resendButton.setEnabled(false);
        resendButton.setText(getString(R.string.resend_with_countdown, 60));
        Message message = new Message();
        // what 0 marks countdown messages; handleMessage ignores every other value, and onDestroy
        // removes them.
        message.what = 0;
        message.arg1 = 60;
        countdownHandler.sendMessageDelayed(message, 1000);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(vcodeField, 0);
    }

    /**
     * Attached only to the repeat-password field, the last input. Both key events are consumed,
     * but only ACTION_UP calls register, so one press submits once.
     */
    private boolean handleEditorAction(TextView view, int id, KeyEvent event) {
        if (event != null && (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_NULL)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                register(null);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any queued tick so the countdown stops updating views of a destroyed activity;
        // the weak reference alone would not stop it while the activity object is still reachable.
        countdownHandler.removeMessages(0);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Index 0 keeps the system locale; a positive index picks that entry of
        // SettingsUtils.languages, and the Calligraphy wrapper is applied either way.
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
     * The only local checks are that the two passwords are equal and that email is non-empty; the
     * code is sent as typed. Example: "abc12" and "abc13" differ, so the repeat field shows the
     * error and no request is made.
     */
    public void register(View view) {
        Log.i("RegisterActivity", "register clicked");
        repeatPasswordField.setError(null);

        String vcode = vcodeField.getText().toString();
        String password = passwordField.getText().toString();

        if (password.equals(repeatPasswordField.getText().toString()) && !TextUtils.isEmpty(email)) {
            progressDialog.show();
            final String base64Password = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
            ApiClient.INSTANCE
                    .getUserApi()
                    .register(new RegisterBody(email, base64Password, vcode))
                    .enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                            // The dialog stays open on the success branch because login continues
                            // the work and dismisses it; every other branch dismisses it here.
                            if (response.isSuccessful()) {
                                BaseResponse body = response.body();
                                if (body != null && body.isSuccessful()) {
                                    login(email, password);
                                } else if (body != null && body.code == 601) {
                                    progressDialog.dismiss();
                                    Toast.makeText(RegisterActivity.this, R.string.vcode_expired, Toast.LENGTH_SHORT).show();
                                } else {
                                    progressDialog.dismiss();
                                    Toast.makeText(RegisterActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                                    Logger.common(LogFormatter.responseToString(response));
                                }
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(RegisterActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(response));
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                            progressDialog.dismiss();
                            Toast.makeText(RegisterActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.stackTraceToString(throwable));
                        }
                    });
        } else {
            repeatPasswordField.setError(getString(R.string.error_passwords_not_equal));
        }
    }

    /**
     * Requests a new code of type REGISTER for the same email. The resend button is disabled while
     * a countdown runs, so a new countdown starts only after the last one has ended.
     */
    public void resendVerifyCode(View view) {
        progressDialog.show();
        ApiClient.INSTANCE
                .getMiscApi()
                .sendVcode(email, VcodeType.REGISTER.getValue())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        progressDialog.dismiss();
                        if (response.isSuccessful()) {
                            BaseResponse body = response.body();
                            if (body != null && body.isSuccessful()) {
                                Toast.makeText(RegisterActivity.this, R.string.vcode_mail_sent, Toast.LENGTH_SHORT).show();
                                resendButton.setEnabled(false);
                                resendButton.setText(getString(R.string.resend_with_countdown, 60));
                                Message message = new Message();
                                message.what = 0;
                                message.arg1 = 60;
                                // Restarts the 60-second lock only after the server confirms the
                                // mail was sent; a failed resend leaves the button enabled for
                                // another try.
                                countdownHandler.sendMessageDelayed(message, 1000);
                            } else {
                                Toast.makeText(RegisterActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(response));
                            }
                        } else {
                            Toast.makeText(RegisterActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                        progressDialog.dismiss();
                        Toast.makeText(RegisterActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(throwable));
                    }
                });
    }

    /**
     * Called only from register's success path, while the dialog is still showing; every branch of
     * both callbacks dismisses it. password is final because the callback stores it in
     * AccountSession.
     */
    private void login(String email, final String password) {
        ApiClient.INSTANCE
                .getUserApi()
                .login(new LoginBody(email, Base64.encodeToString(password.getBytes(), Base64.NO_WRAP)))
                .enqueue(new Callback<BaseResponse<LoginResponseValue>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<LoginResponseValue>> call, Response<BaseResponse<LoginResponseValue>> response) {
                        progressDialog.dismiss();
                        if (response.isSuccessful()) {
                            BaseResponse body = response.body();
                            if (body != null && body.isSuccessful()) {
                                // The cast is needed because body is held as a raw BaseResponse;
                                // the session keeps the plain password.
                                AccountSession.INSTANCE.saveLoginInfo((LoginResponseValue) body.value, password);
                                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                                intent.putExtra("update_user_info", false);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(RegisterActivity.this, R.string.login_fail, Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(response));
                            }
                        } else {
                            Toast.makeText(RegisterActivity.this, R.string.login_fail, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<LoginResponseValue>> call, Throwable throwable) {
                        progressDialog.dismiss();
                        Toast.makeText(RegisterActivity.this, R.string.login_fail, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(throwable));
                    }
                });
    }

    /**
     * Static, holding the activity only through a WeakReference, so queued delayed messages do not
     * keep a finished activity in memory; handleMessage returns early once the reference is
     * cleared.
     */
    private static class CountdownHandler extends Handler {
        private WeakReference<RegisterActivity> activityRef;

        public CountdownHandler(RegisterActivity target) {
            this.activityRef = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final RegisterActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 0) {
                // Each tick decrements the received value and then shows it. Trace: arg1 60 gives
                // 59, which is displayed and re-posted; arg1 1 gives 0, which enables the button
                // and shows the plain resend label, so the lock lasts about 60 seconds.
                int second = msg.arg1;
                second--;
                if (second > 0) {
                    activity.resendButton.setEnabled(false);
                    activity.resendButton.setText(activity.getString(R.string.resend_with_countdown, second));
                    Message message = new Message();
                    message.what = 0;
                    message.arg1 = second;
                    // Posts a fresh Message each second instead of reusing msg, which the looper
                    // recycles after handleMessage returns.
                    sendMessageDelayed(message, 1000);
                } else {
                    activity.resendButton.setEnabled(true);
                    activity.resendButton.setText(R.string.resend);
                }
            }
        }
    }
}

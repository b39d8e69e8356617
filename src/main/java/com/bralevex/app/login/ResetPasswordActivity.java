/*
 * Lets the user set a new password using a verification code for the address passed in the "email"
 * extra. A shared text watcher enables the confirm button only while the code, the new password
 * and the confirmation are all non-empty. onNextClicked, reached from the button or the keyboard,
 * validates the input, Base64-encodes the new password and hands it to resetPassword, which
 * finishes the screen on success. The resend button is locked behind a 60-second countdown driven
 * by CountdownHandler, which re-posts a what=0 message each second with arg1 lowered by one. The
 * countdown starts in onCreate, restarts after each successful resend, and its pending messages
 * are removed in onDestroy.
 */
package com.bralevex.app.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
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
import com.bralevex.app.webservice.user.ResetPasswordBody;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * 重设密码
 */
public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Read once from the intent in onCreate and sent both with resend requests and in the reset
     * body.
     */
    private String email;
    private EditText vcodeField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private TextView confirmButton;
    private TextView resendButton;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        email = getIntent().getStringExtra("email");
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        vcodeField = findViewById(R.id.vcode);
        vcodeField.addTextChangedListener(fieldWatcher);
        // The keyboard request is posted 200 ms later instead of being made here, so that
        // showSoftInput runs after onCreate has returned.
        vcodeField.postDelayed(this::showKeyboard, 200);
        newPasswordField = findViewById(R.id.new_password);
        newPasswordField.addTextChangedListener(fieldWatcher);
        confirmPasswordField = findViewById(R.id.confirm_password);
        confirmPasswordField.addTextChangedListener(fieldWatcher);
        confirmPasswordField.setOnEditorActionListener(this::handleEditorAction);
        confirmButton = findViewById(R.id.confirm_button);
        resendButton = findViewById(R.id.resend_button);
        // The button starts disabled and shows 60 at once. The first tick, one second later,
        // arrives with arg1 60 and displays 59.
        resendButton.setEnabled(false);
        resendButton.setText(getString(R.string.resend_with_countdown, 60));
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = 60;
        // Worked trace: ticks show 59, 58, … 1. The message carrying arg1 1 computes 0, which
        // re-enables the button and stops re-posting, so the button is usable about 60 seconds
        // after this call.
        countdownHandler.sendMessageDelayed(msg, 1000);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(vcodeField, 0);
    }

    /**
     * One watcher is registered on all three fields and rereads every field on each change, so an
     * edit in any of them re-evaluates the button.
     */
    private TextWatcher fieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String vcode = vcodeField.getText().toString();
            String newPassword = newPasswordField.getText().toString();
            String confirmPassword = confirmPasswordField.getText().toString();
            if (TextUtils.isEmpty(vcode) || TextUtils.isEmpty(newPassword)
                    || TextUtils.isEmpty(confirmPassword)) {
                confirmButton.setEnabled(false);
            } else {
                confirmButton.setEnabled(true);
            }
        }
    };

    /**
     * Initialised with the fields, before onCreate runs, so the handler exists when onCreate posts
     * the first tick.
     */
    private CountdownHandler countdownHandler = new CountdownHandler(this);

    /**
     * Accepts only calls that carry a KeyEvent with the go action or IME_NULL. It consumes both
     * the down and up events but submits only on ACTION_UP, so one key press gives one attempt.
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
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued tick so none fires after the activity is destroyed.
        countdownHandler.removeMessages(0);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // A stored language id of 0 (also the default when unset) keeps the system locale; a
        // positive id picks the locale from SettingsUtils.languages before Calligraphy wraps the
        // context.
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

    /**
     * Checks run in order and stop at the first failure, so only one field shows an error at a
     * time. An empty confirmation with a non-empty new password fails the equality check.
     */
    public void onNextClicked(View view) {
        vcodeField.setError(null);
        newPasswordField.setError(null);
        confirmPasswordField.setError(null);
        String vcode = vcodeField.getText().toString();
        if (TextUtils.isEmpty(vcode)) {
            vcodeField.setError(getString(R.string.verify_code_can_not_be_empty));
            return;
        }
        String newPassword = newPasswordField.getText().toString();
        if (TextUtils.isEmpty(newPassword)) {
            newPasswordField.setError(getString(R.string.error_invalid_password));
            return;
        }
        String confirmPassword = confirmPasswordField.getText().toString();
        if (!confirmPassword.equals(newPassword)) {
            confirmPasswordField.setError(getString(R.string.error_passwords_not_equal));
            return;
        }
        // NO_WRAP keeps the encoding on one line with no trailing newline; for example "abc"
        // becomes "YWJj". The bytes come from the platform default charset.
        newPassword = Base64.encodeToString(newPassword.getBytes(), Base64.NO_WRAP);
        resetPassword(vcode, newPassword);
    }

    public void resendVerifyCode(View view) {
        loadingDialog.show();
        // Same endpoint as the registration screen, but with the RESET_PASSWORD code type and the
        // stored email.
        ApiClient.INSTANCE.getMiscApi().sendVcode(email, VcodeType.RESET_PASSWORD.getValue())
            .enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    loadingDialog.dismiss();
                    if (response.isSuccessful()) {
                        BaseResponse baseResponse = response.body();
                        if (baseResponse != null && baseResponse.isSuccessful()) {
                            Toast.makeText(ResetPasswordActivity.this, R.string.vcode_mail_sent, Toast.LENGTH_SHORT).show();
                            // A successful resend restarts the countdown from 60 exactly as
                            // onCreate does. While a countdown runs the button stays disabled, so
                            // no second chain of ticks is started alongside it.
                            resendButton.setEnabled(false);
                            resendButton.setText(getString(R.string.resend_with_countdown, 60));
                            Message msg = new Message();
                            msg.what = 0;
                            msg.arg1 = 60;
                            countdownHandler.sendMessageDelayed(msg, 1000);
                        } else {
                            Toast.makeText(ResetPasswordActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    } else {
                        Toast.makeText(ResetPasswordActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    loadingDialog.dismiss();
                    Toast.makeText(ResetPasswordActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.stackTraceToString(t));
                }
            });
    }

    private void resetPassword(String vcode, String newPassword) {
        loadingDialog.show();
        ResetPasswordBody body = new ResetPasswordBody(email, vcode, newPassword);
        ApiClient.INSTANCE.getUserApi().resetPassword(body).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse baseResponse = response.body();
                    if (baseResponse != null && baseResponse.isSuccessful()) {
                        Toast.makeText(ResetPasswordActivity.this, R.string.reset_password_succeeded, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // When the body is present its server message is shown as is; only a null
                        // body falls back to the generic failure text.
                        Toast.makeText(ResetPasswordActivity.this,
                                baseResponse != null ? baseResponse.msg : getString(R.string.operation_failed),
                                Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));

                    }
                } else {
                    // A non-2xx HTTP status lands here and the whole response is logged.
                    Toast.makeText(ResetPasswordActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(ResetPasswordActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Counts the resend button down once per second; arg1 holds the seconds left.
     */
    private static class CountdownHandler extends Handler {

        /**
         * A weak reference, so that queued delayed messages do not keep a finished activity alive.
         */
        private WeakReference<ResetPasswordActivity> activityRef;

        public CountdownHandler(ResetPasswordActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, the tick is dropped and no new one is posted,
            // which ends the chain.
            ResetPasswordActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // arg1 is the number shown on screen before this tick; for example arg1 5
                    // gives 4, which is shown and re-posted with a delay of 1000 ms.
                    int countdown = msg.arg1 - 1;
                    if (countdown > 0) {
                        activity.resendButton.setEnabled(false);
                        activity.resendButton.setText(activity.getString(R.string.resend_with_countdown, countdown));
                        Message newMsg = new Message();
                        newMsg.what = 0;
                        newMsg.arg1 = countdown;
                        sendMessageDelayed(newMsg, 1000);
                    } else {
                        // Reached when arg1 was 1 or lower: the button is re-enabled with the
                        // plain resend label, and no further message is sent.
                        activity.resendButton.setEnabled(true);
                        activity.resendButton.setText(R.string.resend);
                    }
                    break;
            }
        }
    }
}

/*
 * Collects an e-mail address and sends an invitation for it through the user API, choosing one of
 * two request variants by the session role. The menu's complete action checks the field, shows the
 * shared loading dialog and enqueues a Retrofit call. That call's callback dismisses the dialog
 * and turns the outcome into a dialog, a result text or a toast. Role 0 uses the plain invite and,
 * on success, offers to clear the field for another invite. Any other role uses the password
 * variant, which shows the returned Base64-decoded password on screen. The notify extra, read in
 * onCreate, is sent only by the password variant.
 */
package com.bralevex.app.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.user.InviteResponseValue;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InviteActivity extends BaseActivity {
    private EditText emailInput;
    private LoadingDialog progressDialog;
    /**
     * Defaults to true both here and when the starting intent has no "notify" extra; the password
     * variant sends it as 1 or 0.
     */
    private boolean notifyEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        notifyEnabled = intent.getBooleanExtra("notify", true);
        emailInput = (EditText) findViewById(R.id.email);
        emailInput.requestFocus();
        // Focus is requested first and the keyboard is shown after a 200 ms delay posted to the
        // field's queue, so showSoftInput runs once the view is in place.
        emailInput.postDelayed(() -> showKeyboard(),
                200);

        // Created once and reused by both send methods; each callback path dismisses it before it
        // shows any result.
        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));
    }

    /**
     * Opens the soft keyboard for the e-mail field.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE
        );
        imm.showSoftInput(emailInput, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_complete:
                // Role 0 gets the plain invite; every other role value goes to the password
                // variant, which also sends the notify flag.
                if (AccountSession.INSTANCE.getRole() == 0) {
                    sendInvitation();
                } else {
                    sendInvitationWithPassword();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void sendInvitation() {
        // Clears any earlier error so that a valid resubmission does not keep a stale message.
        emailInput.setError(null);

        String email = emailInput.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getString(R.string.error_field_required));
        } else if (!email.contains("@")) {
            emailInput.setError(getString(R.string.error_invalid_email));
        } else {
            progressDialog.show();
            ApiClient.INSTANCE.getUserApi().invite(email).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // Dismissal comes first so that every branch below leaves the dialog closed.
                    progressDialog.dismiss();
                    if (response.isSuccessful()) {
                        // A null body on an HTTP 2xx response passes every check below and lands
                        // in the generic failure branch, which also logs the response.
                        if (response.body() != null && response.body().isSuccessful()) {
                            showInviteSentDialog();
                        } else if (response.body() != null && response.body().code == 901) {
                            Toast.makeText(
                                    InviteActivity.this,
                                    R.string.invite_authorization_restricted,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                        else if (response.body() != null && response.body().code == 103) {
                            Toast.makeText(
                                    InviteActivity.this,
                                    R.string.account_exists,
                                    Toast.LENGTH_SHORT
                            ).show();
                        } else {
                            Toast.makeText(
                                    InviteActivity.this,
                                    R.string.operation_failed,
                                    Toast.LENGTH_SHORT
                            ).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    } else {
                        // A non-2xx HTTP status gives the generic failure toast, and the raw
                        // response is written to the common log.
                        Toast.makeText(
                                InviteActivity.this,
                                R.string.operation_failed,
                                Toast.LENGTH_SHORT
                        ).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    // Network or conversion failures log the stack trace instead of a response.
                    progressDialog.dismiss();
                    Toast.makeText(InviteActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.stackTraceToString(t));
                }
            });
        }
    }

    /**
     * Uses the same checks as sendInvitation. email is final because the callback passes it to
     * showInviteResult.
     */
    private void sendInvitationWithPassword() {
        emailInput.setError(null);

        final String email = emailInput.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getString(R.string.error_field_required));
        } else if (!email.contains("@")) {
            emailInput.setError(getString(R.string.error_invalid_email));
        } else {
            progressDialog.show();
            // notifyEnabled becomes 1 or 0 for the request; the response carries an
            // InviteResponseValue whose pwd field feeds showInviteResult.
            ApiClient.INSTANCE.getUserApi().inviteWithPassword(email, notifyEnabled ? 1 : 0).enqueue(new Callback<BaseResponse<InviteResponseValue>>() {
                @Override
                public void onResponse(Call<BaseResponse<InviteResponseValue>> call, Response<BaseResponse<InviteResponseValue>> response) {
                    progressDialog.dismiss();
                    if (response.isSuccessful()) {
                        if (response.body() != null && response.body().isSuccessful()) {
                            // Unlike the plain invite, success here fills the result text view
                            // instead of showing the re-invite dialog.
                            showInviteResult(email, response.body().value.pwd);
                        } else if (response.body() != null && response.body().code == 901) {
                            Toast.makeText(
                                    InviteActivity.this,
                                    R.string.invite_authorization_restricted,
                                    Toast.LENGTH_SHORT
                            ).show();
                        } else if (response.body() != null && response.body().code == 103) {
                            Toast.makeText(
                                    InviteActivity.this,
                                    R.string.account_exists,
                                    Toast.LENGTH_SHORT
                            ).show();
                        } else {
                            Toast.makeText(
                                    InviteActivity.this,
                                    R.string.operation_failed,
                                    Toast.LENGTH_SHORT
                            ).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    } else {
                        Toast.makeText(
                                InviteActivity.this,
                                R.string.operation_failed,
                                Toast.LENGTH_SHORT
                        ).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<InviteResponseValue>> call, Throwable t) {
                    progressDialog.dismiss();
                    Toast.makeText(InviteActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.stackTraceToString(t));
                }
            });
        }
    }

    private void showInviteResult(String email, String pwd) {
        // The server's pwd is Base64 text decoded with the NO_WRAP flag, and the bytes become a
        // String in the platform default charset.
        String decodedPwd = new String(Base64.decode(pwd, Base64.NO_WRAP));
        TextView resultView = (TextView) findViewById(R.id.invite_result);
        // Made visible on each success; a later success replaces the text rather than adding to
        // it.
        resultView.setVisibility(View.VISIBLE);
        // invite_result is a format string that takes the e-mail and the decoded password as its
        // two arguments.
        resultView.setText(getString(R.string.invite_result, email, decodedPwd));
    }

    private void showInviteSentDialog() {
        // The negative button has no listener, so "no" just closes the dialog and keeps the
        // entered address.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.send_invitation_succeed)
                .setMessage(R.string.whether_send_invitation_again)
                .setNegativeButton(R.string.alert_no, null)
                .setPositiveButton(R.string.alert_yes, (dialog, which) ->
                        onInviteAgainConfirmed(dialog, which))
                .show();
    }

    /**
     * Both parameters go unused; clearing and refocusing the field readies the form for the next
     * address, and the send already cleared any error.
     */
    private void onInviteAgainConfirmed(DialogInterface dialog, int which) {
        emailInput.setText("");
        emailInput.requestFocus();
    }

}

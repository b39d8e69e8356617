/*
 * Lets the user edit one profile field named by the launching Intent and save it to the server.
 * The Intent supplies the screen title, the field's key, its current value and an input type.
 * onCreate reads these before building the views, because initViews uses them. Tapping save checks
 * that the text is not empty, then sends a one-entry map keyed by that field to the user API. When
 * the server confirms, the new value goes into AccountSession and the screen closes; any failure
 * shows a toast, logs the response or exception, and leaves the screen open.
 */
package com.bralevex.app.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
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
import com.bralevex.app.webservice.user.ProfileUpdateBody;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

public class ChangeUserInfoActivity extends BaseActivity {
    private String title;
    /**
     * Used both as the key sent to the server and as the key written into AccountSession. When it
     * is null or empty, save does nothing after the empty-text check.
     */
    private String fieldKey;
    private String fieldValue;
    /**
     * Falls back to plain text when the launching Intent carries no input type.
     */
    private int inputType;
    private EditText editText;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_info);
        // Must run before initViews, which reads title, fieldValue and inputType.
        readExtras();
        initViews();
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
                saveInfo();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void readExtras() {
        title = getIntent().getStringExtra("title");
        fieldKey = getIntent().getStringExtra("user_info_key");
        fieldValue = getIntent().getStringExtra("user_info_value");
        inputType = getIntent().getIntExtra("user_info_input_type", InputType.TYPE_CLASS_TEXT);
    }

    private void initViews() {
        // Show the up button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(title);
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        editText = (EditText) findViewById(R.id.edit_text);
        editText.setText(fieldValue);
        editText.requestFocus();
        editText.setInputType(inputType);
        // Asks for the keyboard 200 ms after focus has been requested above, rather than at once.
        editText.postDelayed(() -> showKeyboard(), 200);
    }

    private void showKeyboard() {
        // Moves the cursor past the last character, e.g. to 5 for "Alice", so typing appends to
        // the current value.
        editText.setSelection(editText.getText().length());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    private void saveInfo() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Clears any error left from an earlier attempt, so only the result of this check is
        // shown.
        editText.setError(null);
        if (TextUtils.isEmpty(editText.getText())) {
            editText.setError(getString(R.string.can_not_be_empty));
        } else {
            // With no key there is nothing to send, so the tap ends here without any message.
            if (!TextUtils.isEmpty(fieldKey)) {
                loadingDialog.show();
                Map<String, String> info = new HashMap<>();
                info.put(fieldKey, editText.getText().toString());
                // ProfileUpdateBody turns the single {fieldKey: text} map into the request body.
                ApiClient.INSTANCE.getUserApi().updateUserInfo(ProfileUpdateBody.mapToRequestBody(info)).enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        // Dismissed first so the dialog closes on every branch below.
                        loadingDialog.dismiss();
                        if (response.isSuccessful()) {
                            // An HTTP success alone is not enough; the body's own success flag
                            // must also be set.
                            if (response.body() != null && response.body().isSuccessful()) {
                                // The local session changes only after the server confirms, and it
                                // takes the text currently in the field.
                                AccountSession.INSTANCE.setUserData(fieldKey, editText.getText().toString());
                                finish();
                            } else {
                                Toast.makeText(ChangeUserInfoActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(response));
                            }
                        } else {
                            Toast.makeText(ChangeUserInfoActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        loadingDialog.dismiss();
                        Toast.makeText(ChangeUserInfoActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
            }
        }
    }
}

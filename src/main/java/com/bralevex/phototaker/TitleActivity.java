/*
 * Takes a pattern code from the user and, for a new code, creates its photo directory and starts
 * CameraActivity. For a code whose directory exists, it first asks whether to overwrite. When a
 * completed set returns RESULT_OK, the input is cleared for the next code. It also requests
 * storage permission and disables the next-step button if that is denied.
 */
package com.bralevex.phototaker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;

public class TitleActivity extends AppCompatActivity implements TextView.OnEditorActionListener {
    EditText codeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layout_title_activity);

        // Shows the up arrow; onOptionsItemSelected treats android.R.id.home as finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TitleBarHelper.titleView(this).setText(StringIds.photo_taker_input_code);

        codeInput = (EditText) findViewById(ViewIds.edit_text);
        codeInput.setOnEditorActionListener(this);
        // ShowKeyboardRunnable is posted about 200 ms after creation.
        codeInput.postDelayed(new ShowKeyboardRunnable(this), 200);

        // Requested without blocking the screen; the result is handled in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a back-out of CameraActivity, only shows the
        // cancel toast and keeps the typed code.
        if (resultCode == RESULT_OK) {
            codeInput.setText("");
            codeInput.requestFocus();
            // Posted about 200 ms after the field is cleared and focused.
            codeInput.postDelayed(new ResetFieldRunnable(this), 200);
            Toast toast = Toast.makeText(this, "已完成一组照片", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, -200);
            toast.show();
        } else {
            Toast.makeText(this, "取消拍摄", Toast.LENGTH_SHORT).show();
        }
    }

    public void onNextStepClicked(View view) {
        submitCode();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            // Only the Next action submits, after hiding the keyboard; returning false for the
            // others leaves them to default handling.
            case EditorInfo.IME_ACTION_NEXT:
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                submitCode();
                return true;
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_SEND:
            default:
                return false;
        }
    }

    /**
     * Clears any old error first. An empty code shows an error. A missing directory is created and
     * the camera starts. An existing directory instead opens a non-cancelable dialog whose "是"
     * button gets the directory and code, while "否" only dismisses.
     */
    private void submitCode() {
        codeInput.setError(null);
        String code = codeInput.getText().toString();
        if (TextUtils.isEmpty(code)) {
            codeInput.setError("请输入有效的图案编号");
        } else {
            File photoDir = new File(PhotoPathResolver.resolve(code));
            if (!photoDir.exists()) {
                photoDir.mkdirs();
                Intent intent = new Intent(this, CameraActivity.class);
                intent.putExtra("code", code);
                startActivityForResult(intent, 0);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("当前编号的照片已存在，是否覆盖？");
                builder.setCancelable(false);
                builder.setPositiveButton("是", new OverwriteClickListener(this, photoDir, code));
                builder.setNegativeButton("否", null);
                builder.create().show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as from an interrupted request, leaves the button enabled; only
        // an explicit denial disables it.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            findViewById(ViewIds.next_step).setEnabled(false);
            Toast.makeText(this, "请赋予应用写外置存储权限!", Toast.LENGTH_LONG).show();
        }
    }
}

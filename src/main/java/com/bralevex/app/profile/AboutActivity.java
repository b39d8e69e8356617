package com.bralevex.app.profile;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevex.app.R;
import com.bralevex.app.development.DevOptionsActivity;
import com.bralevex.app.utils.DisplayUtils;
import com.bralevex.app.utils.Pair;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends BaseActivity {
    /**
     * Counts taps on the developer entry.
     */
    private int devTapCount;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textView = (TextView) findViewById(R.id.version_text);
        Pair<String, Integer> pair = applyActivityLabel();
        // Formats, for example, a version name "1.2" and code 34 as "<app name> v1.2 (34)".
        textView.setText(String.format("%s v%s (%d)", getString(R.string.app_name), pair.first, pair.second));

        textView = (TextView) findViewById(R.id.copyright_text);
        textView.setText(DisplayUtils.getText(this, R.string.copyright));

        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.getting_latest_version_info));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);

        // checkLogin only reports whether the QR overlay is visible, so Up closes the overlay
        // first and finishes only once it is hidden.
        if (checkLogin())
            hideQRCode(null);
        else
            finish();
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed only while the overlay is visible; otherwise default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && checkLogin()) {
            hideQRCode(null);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void introduceFeatures(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://app.example/html/download.html"));
        startActivity(intent);
    }

    public void showQRCode(View view) {
        InputStream inputStream = null;
        try {
            // A fresh bitmap is decoded from the asset on each call; if opening fails, the stack
            // trace is printed and the overlay stays hidden.
            inputStream = getAssets().open("app_qrcode.png");
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            View container = findViewById(R.id.qrcode_container);
            ImageView imageView = (ImageView) findViewById(R.id.qrcode_view);
            imageView.setImageBitmap(bitmap);
            container.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not decoding succeeded, so the asset stream is always closed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void hideQRCode(View view) {
        View container = findViewById(R.id.qrcode_container);
        ImageView imageView = (ImageView) findViewById(R.id.qrcode_view);
        container.setVisibility(View.GONE);
        // After hiding, the shown bitmap is recycled to free its memory, and the next showQRCode
        // decodes a new one; the isRecycled check stops a second hide from recycling it again.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
        if (bitmapDrawable != null && !bitmapDrawable.getBitmap().isRecycled())
            bitmapDrawable.getBitmap().recycle();
    }

    private boolean checkLogin() {
        View view = findViewById(R.id.qrcode_container);
        return view.getVisibility() == View.VISIBLE;
    }

    public void checkUpdate(View view) {
        loadingDialog.show();
        Intent intent = new Intent(this, UpdateService.class);
        intent.setAction("check_new_version");
        intent.putExtra("check_immediately", true);
        startService(intent);
    }

    /**
     * Closes the dialog that checkUpdate showed.
     */
    @Override
    protected void onVersionCheckFinished() {
        loadingDialog.dismiss();
    }

    private Pair<String, Integer> applyActivityLabel() {
        // If the package lookup fails, the exception is only printed and the pair is returned with
        // whatever Pair holds by default.
        Pair<String, Integer> pair = new Pair<>();
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            pair.first = info.versionName;
            pair.second = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pair;
    }

    public void openDevOptions(View view) {
        // Developer options open after seven taps
        if (++devTapCount == 7) {
            // Resetting means another seven taps are needed to open the options again.
            devTapCount = 0;
            startActivity(new Intent(this, DevOptionsActivity.class));
        }
    }
}

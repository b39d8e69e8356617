/*
 * Builds a QR image from the package id in the launching intent, shows it, and frees the bitmap
 * when the screen is destroyed.
 */
package com.bralevex.app.warehouse;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.bralevex.app.R;
import com.bralevex.app.widget.BaseActivity;
import com.dlazaro66.qrcodereaderview.QrCodeUtils;

/**
 * Shows the QR code of the package "package_id", the same content its printed label carries.
 */
public class PackageQRCodeViewerActivity extends BaseActivity {
    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_viewer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra gives 0, so the screen then shows the code for package 0 instead of
        // failing.
        long packageId = getIntent().getLongExtra("package_id", 0);
        setTitle(getString(R.string.warehouse_package_qrcode_title, packageId));
        // Kept in a field so onDestroy can recycle it.
        qrBitmap = QrCodeUtils.createQrCodeBitmap("lacego://package/" + packageId, 800);
        ((ImageView) findViewById(R.id.image)).setImageBitmap(qrBitmap);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes, returning to whichever screen started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (qrBitmap != null) {
            ((ImageView) findViewById(R.id.image)).setImageBitmap(null);
            qrBitmap.recycle();
        }
    }
}

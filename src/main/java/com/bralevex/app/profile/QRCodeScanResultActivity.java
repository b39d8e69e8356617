package com.bralevex.app.profile;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.bralevex.app.R;
import com.bralevex.app.widget.BaseActivity;

/**
 * Shows the text of a scanned QR code that is none of the app's own links (extra "qr_code_info").
 */
public class QRCodeScanResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scan_result);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textView = (TextView) findViewById(R.id.qr_code_info);
        textView.setText(getIntent().getStringExtra("qr_code_info"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

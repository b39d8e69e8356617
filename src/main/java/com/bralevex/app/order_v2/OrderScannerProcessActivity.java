/*
 * Opens the order processing layout with an up arrow and creates a loading dialog; the order, its
 * id, the scan state and the time spans are only given their starting values here.
 */
package com.bralevex.app.order_v2;

import android.os.Bundle;

import com.bralevex.app.R;
import com.bralevex.app.webservice.order_v2.Order;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

public class OrderScannerProcessActivity extends BaseActivity {
    private static String TAG = "OrderScannerProcessActivity ";
    private LoadingDialog progressDialog;
    private long orderId =-1;
    private Order mOrder = null;

    /**
     * One hour is 60 × 60 × 1000 = 3,600,000 ms, so dayMillis is 24 × 3,600,000 = 86,400,000 ms.
     */
    private final long hourMillis = 60 * 60 * 1000;
    private final long dayMillis = 24 * hourMillis;

    private static final int STATE_NONE = -1;
    private int scanState = STATE_NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_process_v2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = LoadingDialog.createLoadingDialog(this);

    }
}

/*
 * Shows the logistics name, number and price passed in the launching intent's extras, and closes
 * when the action bar's up arrow is pressed. initViews runs after setContentView because every
 * view it fills is found in that layout.
 */
package com.bralevex.app.order;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.bralevex.app.R;
import com.bralevex.app.widget.BaseActivity;

public class LogisticsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_logistics);
        initViews();
    }

    private void initViews() {
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String logisticsName = getIntent().getStringExtra("logistics_name");
        // An absent or empty extra leaves whatever text the layout already holds; the number below
        // is handled the same way.
        if (!TextUtils.isEmpty(logisticsName)) {
            ((TextView)findViewById(R.id.logistics_name)).setText(logisticsName);
        }

        String logisticsNumber = getIntent().getStringExtra("logistics_number");
        if (!TextUtils.isEmpty(logisticsNumber)) {
            ((TextView)findViewById(R.id.logistics_number)).setText(logisticsNumber);
        }

        // A missing price extra falls back to 0 and shows as 0.00 followed by the currency string;
        // 12.5 becomes 12.50 under the default-locale format.
        float logisticsPrice = getIntent().getFloatExtra("logistics_price", 0f);
        ((TextView)findViewById(R.id.logistics_price)).setText(
                String.format("%.2f %s", logisticsPrice, getString(R.string.monetary_unit)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}

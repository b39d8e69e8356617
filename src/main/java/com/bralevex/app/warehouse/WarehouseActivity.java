/*
 * Wires six buttons in onCreate to handlers that each start one activity, some with fixed extras.
 * The scanner is opened in two ways. openQrScanner waits for a result under request code 0,
 * whereas openStockIn starts it plainly with a from extra of 1, so only the first launch reaches
 * onActivityResult.
 */
package com.bralevex.app.warehouse;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.profile.QRCodeScannerActivity;
import com.bralevex.app.webservice.warehouse.WarehouseItemType;
import com.bralevex.app.webservice.warehouse.WarehouseItemUrl;
import com.bralevex.app.widget.BaseActivity;

/**
 * Warehouse entry screen. Each button opens one screen; only the code scanner's result (a unit
 * uri) comes back here.
 */
public class WarehouseActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warehouse);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.add_unit).setOnClickListener(this::openMyShelf);
        findViewById(R.id.warehouse_overview).setOnClickListener(this::openOverview);
        findViewById(R.id.drop_unit).setOnClickListener(this::openQrScanner);
        findViewById(R.id.stock_in).setOnClickListener(this::openStockIn);
        findViewById(R.id.stock_out).setOnClickListener(this::openStockOut);
        findViewById(R.id.create_package).setOnClickListener(this::openPackages);
    }

    private void openMyShelf(View v) {
        startActivity(new Intent(this, MyShelfActivity.class));
    }

    private void openOverview(View v) {
        Intent intent = new Intent(this, WareHouseOverviewActivity.class);
        // The overview starts at the district level with a fixed root url as the parent; deeper
        // levels are reached by tapping rows there.
        intent.putExtra("warehouse_item_type", WarehouseItemType.DISTRICT.value());
        intent.putExtra("warehouse_uplayer_url", "lacego://warehouse/00/000/000/00000/00000");
        startActivity(intent);
    }

    private void openQrScanner(View v) {
        startActivityForResult(new Intent(this, QRCodeScannerActivity.class), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 0 with RESULT_OK is handled. The scanned unit_uri is wrapped in
        // WarehouseItemUrl, and the id returned by buildId fills the unit-name format shown in a
        // long toast.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Toast.makeText(this, getString(R.string.warehouse_unit_name, new WarehouseItemUrl(data.getStringExtra("unit_uri")).buildId()), Toast.LENGTH_LONG).show();
        }
    }

    private void openStockIn(View v) {
        Intent intent = new Intent(this, QRCodeScannerActivity.class);
        // No result is requested here, unlike openQrScanner, so this scan never comes back to
        // onActivityResult.
        intent.putExtra("from", 1);
        startActivity(intent);
    }

    private void openStockOut(View v) {
        startActivity(new Intent(this, MyStockOutActivity.class));
    }

    private void openPackages(View v) {
        Intent intent = new Intent(this, PackageManagementActivity.class);
        intent.putExtra("type", 0);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        int itemID = mi.getItemId();
        if (itemID == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(mi);
    }
}

/*
 * Gathers the name, email and code typed into three fields, packs them into an OrderParcel and
 * returns it to the calling activity as a successful result. Pressing the search button is the
 * only way to send a result, and the activity closes straight after.
 */
package com.bralevex.app.order_v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.bralevex.app.R;
import com.bralevex.app.widget.BaseActivity;

public class SearchOrderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_order_v2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.search_btn).setOnClickListener(this::onSearchClicked);
    }

    private void onSearchClicked(View v) {
        search();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the activity without calling setResult, so the caller receives the
        // default cancelled result and no parcel.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Field text is copied as-is, so an empty field yields an empty string rather than null; the
     * caller must read the parcel under the "search_params" key.
     */
    private void search() {

        EditText nameEdit = (EditText) findViewById(R.id.name);
        EditText emailEdit = (EditText) findViewById(R.id.email);
        EditText codeEdit = (EditText) findViewById(R.id.code);

        OrderParcel params = new OrderParcel();
        params.firstValue = nameEdit.getText().toString();
        params.secondValue = emailEdit.getText().toString();
        params.thirdValue = codeEdit.getText().toString();

        Intent intent = new Intent();
        intent.putExtra("search_params", params);
        setResult(RESULT_OK, intent);
        finish();
    }

}

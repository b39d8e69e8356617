/*
 * Lists the user's delivery addresses from a local content-provider table and keeps that table in
 * step with the server. A CursorLoader feeds the list, highest id first. loadAddresses fetches the
 * server's list and, on a background executor, clears the table and bulk-inserts the result.
 * Tapping a row either opens the editor or returns that address to the caller, depending on the
 * "mode" extra, and a long press offers edit and delete. Results from
 * CreateDeliveryAddressActivity come back with request code 0 for an add and 1 for an edit and are
 * written to the table in onActivityResult. A delete goes to the server first and reaches the
 * table only on success.
 */
package com.bralevex.app.profile;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.database.DeliveryAddressTable;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.user.DeliveryAddress;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeliveryAddressActivity extends BaseActivity {
    private ListView listView;
    private LoadingDialog loadingDialog;

    private DeliveryAddressAdapter adapter;
    private int mode;
    /**
     * Runs the table replacement off the main thread; a cached pool creates threads as needed.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The query passes no projection, selection or arguments, so every column of every row is
     * loaded.
     */
    private LoaderManager.LoaderCallbacks<Cursor> cursorLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(
                    DeliveryAddressActivity.this,
                    DeliveryAddressTable.DELIVERY_ADDRESS_URI,
                    null, null, null,
                    "id DESC"
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // changeCursor also closes the cursor it replaces.
            adapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Lets go of the cursor when the loader resets, so the adapter keeps no reference to
            // it.
            adapter.changeCursor(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_address);

        // 0 opens the editor on click, 1 returns the clicked address to the caller
        mode = getIntent().getIntExtra("mode", 0);

        initViews();
        // The loader shows the rows already stored while the server refresh started on the next
        // line is still in flight.
        getSupportLoaderManager().initLoader(0, null, cursorLoaderCallbacks);
        loadAddresses();
    }

    private void initViews() {
        // Show the up button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new DeliveryAddressAdapter(this, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        listView.setAdapter(adapter);
        // Taps are routed through the mode read in onCreate.
        listView.setOnItemClickListener((parent, view, position, id) -> DeliveryAddressActivity.this.onItemClick(parent, view, position, id));
        listView.setOnCreateContextMenuListener((menu, view, menuInfo) -> DeliveryAddressActivity.this.addContextMenuItems(menu, view, menuInfo));
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A mode other than 0 or 1 makes a tap do nothing.
        switch (mode) {
            case 0:
                openEditor(position);
                break;
            case 1:
                returnSelectedAddress(position);
                break;
        }
    }

    private static void addContextMenuItems(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // Item ids 0 and 1 are the cases that onContextItemSelected handles.
        contextMenu.add(Menu.NONE, 0, 0, R.string.edit);
        contextMenu.add(Menu.NONE, 1, 0, R.string.delete);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_delivery_address, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_add:
                // Request code 0 marks an add in onActivityResult.
                startActivityForResult(new Intent(this, CreateDeliveryAddressActivity.class), 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For list views, the menu info carries the adapter position of the long-pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 0:
                openEditor(info.position);
                return true;
            case 1:
                deleteAddress(info.position);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, e.g. after Back in the editor, changes nothing.
        if (resultCode == RESULT_OK) {
            DeliveryAddress address = data.getParcelableExtra("delivery_address");
            switch (requestCode) {
                case 0:
                    getContentResolver().insert(DeliveryAddressTable.DELIVERY_ADDRESS_URI, address.toContentValues());
                    // The new address comes back without the id the server gave it: reload the list to get it.
                    loadAddresses();
                    break;
                case 1:
                    // An edited address keeps its id, so the matching row is updated in place.
                    getContentResolver().update(DeliveryAddressTable.DELIVERY_ADDRESS_URI, address.toContentValues(), "id=" + address.id, null);
                    break;
            }
        }
    }

    private DeliveryAddress readAddressAt(int position) {
        // The adapter returns its cursor moved to this position, so the reads below come from that
        // row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        DeliveryAddress address = new DeliveryAddress();
        address.id = cursor.getInt(cursor.getColumnIndex("id"));
        address.name = cursor.getString(cursor.getColumnIndex("name"));
        address.phone = cursor.getString(cursor.getColumnIndex("phone"));
        address.address = cursor.getString(cursor.getColumnIndex("address"));
        address.zipCode = cursor.getString(cursor.getColumnIndex("zipCode"));
        address.company = cursor.getString(cursor.getColumnIndex("company"));
        return address;
    }

    private void openEditor(int position) {
        DeliveryAddress address = readAddressAt(position);
        Intent intent = new Intent(this, CreateDeliveryAddressActivity.class);
        intent.putExtra("delivery_address", address);
        // Request code 1 marks an edit in onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void returnSelectedAddress(int position) {
        DeliveryAddress address = readAddressAt(position);
        Intent intent = new Intent();
        // Callers read the picked address under "address_selected", not under the editor's
        // "delivery_address" key.
        intent.putExtra("address_selected", address);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void deleteAddress(int position) {
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        loadingDialog.show();

        Cursor cursor = (Cursor) adapter.getItem(position);
        // The id is copied out before the request, so the callback does not need the shared
        // cursor.
        final int id = cursor.getInt(cursor.getColumnIndex("id"));
        ApiClient.INSTANCE.getUserApi().deleteDeliveryAddress(id).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                loadingDialog.dismiss();

                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().isSuccessful()) {
                        // The local row is removed only after the server confirms the delete.
                        getContentResolver().delete(DeliveryAddressTable.DELIVERY_ADDRESS_URI, "id=" + id, null);
                    } else {
                        Toast.makeText(DeliveryAddressActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Toast.makeText(DeliveryAddressActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(DeliveryAddressActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void loadAddresses() {
        loadingDialog.setMessage(getString(R.string.refreshing));
        loadingDialog.show();

        ApiClient.INSTANCE.getUserApi().getDeliveryAddresses().enqueue(new Callback<BaseResponse<List<DeliveryAddress>>>() {
            @Override
            public void onResponse(Call<BaseResponse<List<DeliveryAddress>>> call, Response<BaseResponse<List<DeliveryAddress>>> response) {
                loadingDialog.dismiss();

                // Any refresh failure only logs, with no toast, and the stored rows stay as they
                // were.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    List<DeliveryAddress> addresses = response.body().value;
                    // Conversion runs on the main thread; only the provider writes go to the
                    // executor.
                    final ContentValues[] values = new ContentValues[addresses.size()];
                    for (int i = 0; i < addresses.size(); i++) {
                        values[i] = addresses.get(i).toContentValues();
                    }
                    executor.execute(() -> replaceAddresses(values));
                } else {
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            // Replaces the locally stored addresses with the server's list
            private void replaceAddresses(ContentValues[] values) {
                // A null selection clears every row before the server's list goes in. For example,
                // 3 stored rows and 2 from the server leave exactly those 2.
                getContentResolver().delete(DeliveryAddressTable.DELIVERY_ADDRESS_URI, null, null);
                getContentResolver().bulkInsert(DeliveryAddressTable.DELIVERY_ADDRESS_URI, values);
            }

            @Override
            public void onFailure(Call<BaseResponse<List<DeliveryAddress>>> call, Throwable t) {
                loadingDialog.dismiss();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }
}

/*
 * Creates a warehouse shelf inside a shelf group, or shows and deletes an existing one, and writes
 * labelled QR-code JPEG images for the shelf and each of its units. In create mode (intent extra
 * type 0) the group comes from the intent, the user picks a unit count, and the menu action sends
 * a create request; later saves send update requests against the shelf url returned by the create.
 * In manage mode (type 1) the shelf and then its group are fetched one after the other before the
 * views are filled, and the only action is delete. After a successful create or update, QrCodeTask
 * renders and saves the images off the main thread while the shared loading dialog shows its
 * progress. The created flag decides both whether saving creates or updates and whether leaving
 * returns RESULT_OK.
 */
package com.bralevex.app.warehouse;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.warehouse.CreateWarehouseItemBody;
import com.bralevex.app.webservice.warehouse.CreateWarehouseItemValue;
import com.bralevex.app.webservice.warehouse.DeleteShelfBody;
import com.bralevex.app.webservice.warehouse.GetItemsBody;
import com.bralevex.app.webservice.warehouse.GetItemsValue;
import com.bralevex.app.webservice.warehouse.UpdateShelfBody;
import com.bralevex.app.webservice.warehouse.UpdateShelfValue;
import com.bralevex.app.webservice.warehouse.WarehouseItem;
import com.bralevex.app.webservice.warehouse.WarehouseItemType;
import com.bralevex.app.webservice.warehouse.WarehouseItemUrl;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class ShelfManagementActivity extends BaseActivity {
    private TextView unitNumberText;
    /**
     * Kept only in create mode, where createShelf renames its first item once the shelf exists.
     */
    private Menu menu;
    /**
     * In create mode this must come in the intent, since initViews reads it right away; in manage
     * mode loadGroup replaces it with the fetched group.
     */
    private WarehouseItem shelfGroup;
    /**
     * One dialog shared by the network calls and QrCodeTask; on a successful create or update it
     * stays up until the task's onPostExecute dismisses it.
     */
    private LoadingDialog loadingDialog;

    /**
     * Set once from the intent; it decides which views are editable, whether the menu exists and
     * whether onCreate loads from the server.
     */
    private int type; //0 Create, 1 Manage
    /**
     * In manage mode this comes from the intent; in create mode it is null until createShelf
     * succeeds and stores the returned url, which updateShelf then sends.
     */
    private String shelfUri;
    /**
     * Only createShelf sets it, and nothing resets it; it switches saveShelf to updateShelf and
     * makes back and up return RESULT_OK.
     */
    private boolean created; //true, shelf created, false shelf not created
    /**
     * Only onUnitNumberConfirmed (range 1 to 10000) and loadShelf assign it, so saveShelf's check
     * for zero or less catches a count never chosen.
     */
    private int unitCount; //0 unknown

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shelf_management);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingDialog = LoadingDialog.createLoadingDialog(this);

        readExtras();

        // type must already be read from the intent here, so readExtras has to run first.
        if(type == 1) {
            // The loading dialog stays up until loadGroup answers, and initViews runs only after
            // both requests succeed.
            loadShelf();
        } else {
            initViews();
        }
    }

    private void readExtras() {
        // A missing extra gives 0, so an intent without a type opens in create mode.
        type = getIntent().getIntExtra("type", 0);
        shelfGroup = getIntent().getParcelableExtra("shelf_group");
        shelfUri = getIntent().getStringExtra("shelf_uri");
    }

    private void initViews() {
        TextView tv1 = (TextView) findViewById(R.id.shelf_group_name_text);
        tv1.setText(getString(R.string.warehouse_shelf_group_name, shelfGroup.getId()));

        TextView tv3 = (TextView) findViewById(R.id.shelf_group_address_text);
        tv3.setText(shelfGroup.warehouseItemAddress);

        // The unit count can be edited only in create mode; in manage mode the count from the
        // server is shown read-only.
        if(type == 0) {
            findViewById(R.id.shelf_unit_number_container).setOnClickListener(v -> onUnitNumberClick(v));
        }

        unitNumberText = (TextView) findViewById(R.id.shelf_unit_number_text);
        // In create mode this shows 0 until a count is confirmed.
        unitNumberText.setText(String.valueOf(unitCount));

        View deleteView = findViewById(R.id.delete_shelf_container);
        // The listener is set in both modes, but the view is hidden in create mode, so deleting is
        // reachable only for an existing shelf.
        deleteView.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        deleteView.setOnClickListener(v -> onDeleteClick(v));
    }

    private void onUnitNumberClick(View v) {
        showUnitNumberDialog();
    }

    private void onDeleteClick(View v) {
        confirmDelete();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Manage mode inflates no menu, so the save action, and with it createShelf and
        // updateShelf, exists only in create mode.
        if(type == 0) {
            getMenuInflater().inflate(R.menu.menu_manage_shelf, menu);
            this.menu = menu;
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // RESULT_OK is set only after a shelf was created; otherwise the caller gets the
                // default result.
                if(created) {
                    setResult(RESULT_OK);
                }
                finish();
                return true;
            }
            case R.id.create_shelf:
                saveShelf();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Without a created shelf the back key falls through to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && created) {
            setResult(RESULT_OK);
            finish();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers the request made in saveShelf; on grant it goes straight to createShelf.
        if (requestCode == 0) {
            // An empty result array means the request was interrupted, so it is treated like a
            // denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.warehouse_no_external_storage_permission, Toast.LENGTH_SHORT).show();
            } else {
                createShelf();
            }
        }
    }

    private void showUnitNumberDialog() {
        // The EditText is wrapped in a FrameLayout so its side margins take effect inside the
        // dialog.
        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Five characters allow at most 99999, so the parsed value always fits an int; values
        // above 10000 are rejected after confirmation.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        p.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        p.rightMargin = p.leftMargin;
        editText.setLayoutParams(p);
        layout.addView(editText);

        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.warehouse_shelf_unit_number)
                .setPositiveButton(R.string.alert_confirm, (dialog, which) -> onUnitNumberConfirmed(editText, dialog, which))
                .setNegativeButton(R.string.alert_cancel, null).setView(layout).show();
    }

    private void onUnitNumberConfirmed(EditText editText, DialogInterface dialog, int which) {
        String unitNumberString = editText.getText().toString();
        // Empty or non-digit text is rejected before parsing; the alert closes either way and
        // unitCount keeps its old value.
        if(TextUtils.isEmpty(unitNumberString) || !TextUtils.isDigitsOnly(unitNumberString)) {
            Toast.makeText(this, R.string.warehouse_invalid_shelf_unit_number, Toast.LENGTH_SHORT).show();
            return;
        }

        int unitNumber = Integer.valueOf(unitNumberString);
        // Example: "20000" passes the length filter but fails this range check, while "00012"
        // parses to 12 and is accepted.
        if(unitNumber <= 0 || unitNumber > 10000) {
            Toast.makeText(this, R.string.warehouse_invalid_shelf_unit_number, Toast.LENGTH_SHORT).show();
            return;
        }

        unitCount = unitNumber;
        // The raw text is shown, so "00012" appears as typed while unitCount holds 12.
        unitNumberText.setText(unitNumberString);
    }

    private void saveShelf() {
        // Blocks saving until a count from 1 to 10000 has been confirmed.
        if(unitCount <= 0) {
            Toast.makeText(this, R.string.warehouse_invalid_shelf_unit_number, Toast.LENGTH_SHORT).show();
            return;
        }

        // QrCodeTask writes image files after the request succeeds, so the storage permission is
        // checked before any request goes out; a missing permission is requested here and answered
        // in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if(created) {
                updateShelf();
            } else {
                createShelf();
            }
        } else {
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    private void createShelf() {
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        loadingDialog.show();

        CreateWarehouseItemBody body = new CreateWarehouseItemBody();
        // The new shelf is placed under the url of the group taken from the intent.
        body.warehouseUrl = shelfGroup.warehouseItemUrl;
        body.warehouseItemType = WarehouseItemType.SHELF.value();
        body.warehouseShelfUnitCount = unitCount;

        ApiClient.INSTANCE.getWarehouseApi().createWarehouseItem(body).enqueue(new Callback<BaseResponse<CreateWarehouseItemValue>>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse<CreateWarehouseItemValue>> call, Response<BaseResponse<CreateWarehouseItemValue>> response) {
                if(response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    // Setting created and shelfUri here makes the next save go to updateShelf for
                    // this same shelf.
                    created = true;

                    shelfUri = response.body().value.url;

                    // The first menu item is the save action inflated in onCreateOptionsMenu; its
                    // title now reads as update.
                    menu.getItem(0).setTitle(R.string.warehouse_update_shelf);

                    TextView tv2 = (TextView) findViewById(R.id.shelf_id_text);
                    tv2.setText(new WarehouseItemUrl(response.body().value.url).buildId());

                    // The QR views are wired only now, since the folders they open are derived
                    // from the returned url.
                    findViewById(R.id.shelf_qrcode_container).setOnClickListener(v -> onShelfQrCodeClick(response, v));

                    findViewById(R.id.shelf_unit_qrcode_container).setOnClickListener(v -> onUnitQrCodeClick(response, v));

                    QrCodeTask task = new QrCodeTask(ShelfManagementActivity.this);
                    // The loading dialog is not dismissed on this path; the task changes its
                    // message and closes it when done.
                    task.execute(response.body().value.url, response.body().value.unit_urls);
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(ShelfManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            private void onShelfQrCodeClick(Response<BaseResponse<CreateWarehouseItemValue>> response, View v) {
                // Opens the group folder, which is where saveBitmap writes the shelf image.
                showShelfQrCode(response.body().value.url);
            }

            private void onUnitQrCodeClick(Response<BaseResponse<CreateWarehouseItemValue>> response, View v) {
                // The shelf url is enough here because showUnitQrCode opens the shelf's own
                // folder, where the unit images are written.
                showUnitQrCode(response.body().value.url);
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse<CreateWarehouseItemValue>> call, Throwable t) {
                loadingDialog.dismiss();

                Toast.makeText(ShelfManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void updateShelf() {
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        loadingDialog.show();

        UpdateShelfBody body = new UpdateShelfBody();
        // Targets the shelf url stored by createShelf, not the group url used for creation.
        body.warehouseUrl = shelfUri;
        body.warehouseItemType = WarehouseItemType.SHELF.value();
        body.warehouseShelfUnitCount = unitCount;

        ApiClient.INSTANCE.getWarehouseApi().updateShelf(body).enqueue(new Callback<BaseResponse<UpdateShelfValue>>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse<UpdateShelfValue>> call, Response<BaseResponse<UpdateShelfValue>> response) {
                // A reply with a body but a failed status shows the server's msg, while an HTTP
                // error or empty body shows the generic network error.
                if(response.isSuccessful() && response.body() != null) {
                    if(response.body().isSuccessful()) {
                        QrCodeTask task = new QrCodeTask(ShelfManagementActivity.this);
                        // The task redraws the shelf image and one image per returned unit url;
                        // deleteUnitImages first empties the shelf folder, so images for units no
                        // longer returned do not remain.
                        task.execute(response.body().value.url, response.body().value.unit_urls);
                    } else {
                        loadingDialog.dismiss();
                        Toast.makeText(ShelfManagementActivity.this, getString(R.string.warehouse_update_shelf_failed) + " : " + response.body().msg, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(ShelfManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse<UpdateShelfValue>> call, Throwable t) {
                loadingDialog.dismiss();

                Toast.makeText(ShelfManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void showShelfQrCode(String shelfUrl) {
        WarehouseItemUrl itemUrl = new WarehouseItemUrl(shelfUrl);

        // Ends at the group folder, since saveBitmap stores a shelf image one level above the unit
        // images.
        String filePath = AppDirectories.warehouseDir + File.separator + itemUrl.getDistrictPart() + File.separator +
                itemUrl.getHousePart() + File.separator + itemUrl.getGroupPart() + File.separator;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(filePath);
        intent.setDataAndType(uri, "*/*");

        // The chooser lets the user pick which app opens the folder path, with any MIME type
        // accepted.
        startActivity(Intent.createChooser(intent, getString(R.string.warehouse_shelf_qrcode)));
    }

    private void showUnitQrCode(String unitUrl) {
        WarehouseItemUrl itemUrl = new WarehouseItemUrl(unitUrl);

        // Same layout saveBitmap uses for UNIT items, so this opens the folder that holds the unit
        // images.
        String filePath = AppDirectories.warehouseDir + File.separator + itemUrl.getDistrictPart() + File.separator +
                itemUrl.getHousePart() + File.separator + itemUrl.getGroupPart() + File.separator +
                itemUrl.getShelfPart() + File.separator;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(filePath);
        intent.setDataAndType(uri, "*/*");

        startActivity(Intent.createChooser(intent, getString(R.string.warehouse_shelf_unit_qrcode)));
    }

    private void loadShelf() {
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        loadingDialog.show();

        ApiClient.INSTANCE.getWarehouseApi().getItems(new GetItemsBody(shelfUri, WarehouseItemType.SHELF.value())).enqueue(new Callback<BaseResponse<GetItemsValue>>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse<GetItemsValue>> call, Response<BaseResponse<GetItemsValue>> response) {
                if(response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    // Only the first returned item is used as the shelf.
                    WarehouseItem shelf = response.body().value.items.get(0);

                    TextView tv2 = (TextView) findViewById(R.id.shelf_id_text);
                    tv2.setText(new WarehouseItemUrl(shelf.warehouseItemUrl).buildId());

                    // Shown later by initViews, which runs only after the group has
                    // loaded.
                    unitCount = shelf.warehouseUnitsCount;

                    // The loading dialog stays shown here; loadGroup dismisses it whatever its
                    // outcome.
                    loadGroup();
                } else {
                    loadingDialog.dismiss();

                    Toast.makeText(ShelfManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse<GetItemsValue>> call, Throwable t) {
                loadingDialog.dismiss();

                Toast.makeText(ShelfManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void loadGroup() {
        // Sent with the shelf's url but the GROUP type; the first returned item becomes
        // shelfGroup, which initViews needs for the group name and address.
        ApiClient.INSTANCE.getWarehouseApi().getItems(new GetItemsBody(shelfUri, WarehouseItemType.GROUP.value())).enqueue(new Callback<BaseResponse<GetItemsValue>>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse<GetItemsValue>> call, Response<BaseResponse<GetItemsValue>> response) {
                // Dismissed first so that every outcome closes the dialog loadShelf opened.
                loadingDialog.dismiss();

                if(response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    shelfGroup = response.body().value.items.get(0);
                    // Only on this path are the views filled; a failure leaves the group name,
                    // address and unit count unset, with just the error toast.
                    initViews();
                } else {
                    Toast.makeText(ShelfManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse<GetItemsValue>> call, Throwable t) {
                loadingDialog.dismiss();

                Toast.makeText(ShelfManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void confirmDelete() {
        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.warehouse_delete_shelf)
                .setMessage(R.string.warehouse_delete_shelf_message)
                .setNegativeButton(R.string.alert_cancel, null)
                .setPositiveButton(R.string.alert_confirm, (dialog, which) -> onDeleteConfirmed(dialog, which)).show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which)  {
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        loadingDialog.show();

        // Deletes by the shelfUri given in the intent, since the delete view is visible only in
        // manage mode.
        ApiClient.INSTANCE.getWarehouseApi().deleteShelf(new DeleteShelfBody(shelfUri, WarehouseItemType.SHELF.value())).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse> call, Response<BaseResponse> response) {
                loadingDialog.dismiss();

                // Same split as updateShelf: a server-side failure shows its msg, a transport
                // failure a generic error.
                if(response.isSuccessful() && response.body() != null) {
                    if(response.body().isSuccessful()) {
                        Toast.makeText(ShelfManagementActivity.this, R.string.warehouse_delete_shelf_succeeded, Toast.LENGTH_SHORT).show();

                        // RESULT_OK tells the caller the shelf is gone; the activity closes only
                        // on success.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast.makeText(ShelfManagementActivity.this, getString(R.string.warehouse_delete_shelf_failed) + " : " + response.body().msg, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Toast.makeText(ShelfManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                loadingDialog.dismiss();

                Toast.makeText(ShelfManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Takes the shelf url and the list of unit urls as its two parameters, reports (done, total)
     * as progress, and leaves saveError null when every file opened.
     */
    private static class QrCodeTask extends AsyncTask<Object, Integer, Void> {
        /**
         * A weak reference, so the running task does not keep a finished activity alive; every
         * callback checks it for null.
         */
        private WeakReference<ShelfManagementActivity> activityRef;
        /**
         * Holds the text of the last file-open failure; onPostExecute shows it instead of the
         * success message.
         */
        private String saveError;

        public QrCodeTask(ShelfManagementActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            ShelfManagementActivity activity = activityRef.get();
            if(activity != null) {
                // Reuses the dialog already shown by createShelf or updateShelf; the task only
                // changes its message.
                activity.loadingDialog.setMessage(activity.getString(R.string.warehouse_creating_shelf_qrcode));
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Void doInBackground(Object... params) {
            String shelfUrl = (String) params[0];
            // The caller must pass a String and then a List<String>, in that order, or these casts
            // fail.
            List<String> unitUrls = (List<String>) params[1];

            WarehouseItemUrl itemUrl = new WarehouseItemUrl(shelfUrl);
            Bitmap shelfQrBitmap = com.dlazaro66.qrcodereaderview.QrCodeUtils.createQrCodeBitmap(shelfUrl);
            // The shelf label gets an S prefix; unit labels below carry the bare id.
            shelfQrBitmap = drawLabel(shelfQrBitmap, "S" + itemUrl.buildId());
            saveBitmap(shelfUrl, shelfQrBitmap);

            // Clearing the shelf's unit folder before writing keeps a smaller unit count from
            // leaving stale images; the shelf image sits one folder up and is not touched.
            deleteUnitImages(shelfUrl);

            for(int i = 0; i < unitUrls.size(); ++i) {
                itemUrl = new WarehouseItemUrl(unitUrls.get(i));
                Bitmap bitmap = com.dlazaro66.qrcodereaderview.QrCodeUtils.createQrCodeBitmap(unitUrls.get(i));
                bitmap = drawLabel(bitmap, itemUrl.buildId());
                saveBitmap(unitUrls.get(i), bitmap);

                // Example: with 3 units the dialog shows progress 1 of 3, 2 of 3, then 3 of 3
                // through the creating-unit string.
                publishProgress(i + 1, unitUrls.size());
            }

            try {
                // Delays onPostExecute by 300 ms, so the last progress message stays on screen
                // briefly before the dialog closes.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int progress = values[0];
            int total = values[1];

            ShelfManagementActivity activity = activityRef.get();
            if(activity != null) {
                activity.loadingDialog.setMessage(activity.getString(R.string.warehouse_creating_unit_qrcode, progress, total));
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ShelfManagementActivity activity = activityRef.get();
            // The weak reference can still resolve after the activity is destroyed, so both checks
            // guard the dialog and the toast.
            if(activity != null && !activity.isDestroyed()) {
                activity.loadingDialog.dismiss();

                // A single failed file is enough for its error to replace the success message.
                if(saveError == null) {
                    Toast.makeText(activity, R.string.warehouse_create_shelf_succeeded, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, saveError, Toast.LENGTH_SHORT).show();
                }
            }
        }

        private Bitmap drawLabel(Bitmap bitmap, String label) {
            int bitmapWidth = bitmap.getWidth();

            // The canvas is square, using the width for both sides, and 100 pixels larger than the
            // QR image, which leaves margins at the sides and a band below for the label.
            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth() + 100, bitmap.getWidth() + 100, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(newBitmap);
            canvas.setDensity(72);
            canvas.drawColor(0xFFFFFFFF);

            Paint imagePaint = new Paint();
            imagePaint.setAntiAlias(true);

            Rect destRect = new Rect();
            // Example: a 400-pixel QR image gives a 500 by 500 canvas, with the image drawn at
            // left 50, top 20, right 450, bottom 420.
            destRect.left = (canvas.getWidth() - bitmapWidth) / 2;
            destRect.top = 20;
            destRect.right = (canvas.getWidth() + bitmapWidth) / 2;
            destRect.bottom = bitmapWidth + 20;

            canvas.drawBitmap(bitmap, null, destRect, imagePaint);

            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(0xFF000000);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(28);

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // The label band runs from the image's bottom to the canvas bottom, 420 to 500 in the
            // example, centred at y 460.
            RectF r = new RectF(0, destRect.bottom, canvas.getWidth(), canvas.getWidth());
            // Shifts the baseline so the text's vertical middle, rather than its baseline, sits at
            // the band's centre.
            float baseline = (fm.bottom - fm.top) / 2 - fm.bottom + r.centerY();
            canvas.drawText(label, r.centerX(), baseline, textPaint);

            // The source bitmap is recycled here, so callers must use only the returned one.
            bitmap.recycle();

            return newBitmap;
        }

        private void saveBitmap(String url, Bitmap bitmap) {
            WarehouseItemUrl itemUrl = new WarehouseItemUrl(url);

            StringBuilder filePathBuilder = new StringBuilder();
            filePathBuilder.append(AppDirectories.warehouseDir);
            filePathBuilder.append(File.separator);
            filePathBuilder.append(itemUrl.getDistrictPart());
            filePathBuilder.append(File.separator);
            filePathBuilder.append(itemUrl.getHousePart());
            filePathBuilder.append(File.separator);
            filePathBuilder.append(itemUrl.getGroupPart());
            filePathBuilder.append(File.separator);
            // Unit images go one folder deeper, into the shelf's folder, while shelf images stay
            // in the group folder.
            if(itemUrl.getItemType() == WarehouseItemType.UNIT) {
                filePathBuilder.append(itemUrl.getShelfPart());
                filePathBuilder.append(File.separator);
            }

            File filePath = new File(filePathBuilder.toString());
            if (!filePath.exists()) {
                // The result of mkdirs is not checked; if the folder is still missing, the
                // FileOutputStream below throws FileNotFoundException and saveError records it.
                filePath.mkdirs();
            }

            // Both shelf and unit files are named S plus the item id, with a .jpg suffix.
            File file = new File(filePath, "S" + itemUrl.buildId() + ".jpg");
            FileOutputStream ostream = null;
            try {
                ostream = new FileOutputStream(file);
                // JPEG at quality 90; an existing file of the same name is overwritten.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);

                ShelfManagementActivity activity = activityRef.get();
                if(activity != null) {
                    // The media scan makes the new image visible to gallery apps; it is skipped
                    // once the activity is gone.
                    MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()},
                            new String[]{"image/jpeg"}, null);
                }
            } catch (FileNotFoundException e) {
                saveError = e.toString();
                e.printStackTrace();
            } finally {
                if(ostream != null) {
                    try {
                        ostream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The bitmap is recycled whether or not the write succeeded, after drawLabel
                // already recycled the raw QR bitmap, so each image is freed once written.
                bitmap.recycle();
            }
        }

        private void deleteUnitImages(String url) {
            WarehouseItemUrl itemUrl = new WarehouseItemUrl(url);

            String filePath = AppDirectories.warehouseDir + File.separator + itemUrl.getDistrictPart() + File.separator +
                    itemUrl.getHousePart() + File.separator + itemUrl.getGroupPart() + File.separator +
                    itemUrl.getShelfPart() + File.separator;

            File folder = new File(filePath);
            // Only files directly inside the shelf folder are deleted; this is the folder
            // saveBitmap uses for unit images.
            if(folder.exists()) {
                File[] files = folder.listFiles();
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }
}

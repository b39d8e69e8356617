/*
 * Drives one screen for creating, editing, viewing or picking a warehouse package, with the mode
 * taken from the "type" extra. After reading the extras, the screen either binds a parcelled
 * package straight away or fetches one by id and binds it once the fetch succeeds; initViews then
 * attaches only the click handlers that the mode allows. Each field dialog writes to its label and
 * its backing field, mirrors the change into packageItem when there is one, and then recomputes
 * whether the main button is enabled. Creating a package posts to the warehouse API and, once
 * storage permission is held, saves a labelled QR code image in a background task and reopens this
 * screen in mode 2 for the new id. Update (mode 1) and stock-out (mode 3) finish by returning
 * packageItem to the caller.
 */
package com.bralevex.app.warehouse;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QrCodeUtils;
import com.bralevex.app.R;
import com.bralevex.app.log.Logger;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.message.ContactCache;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.user.AccountInfo;
import com.bralevex.app.webservice.warehouse.CreatePackageBody;
import com.bralevex.app.webservice.warehouse.PackageIdValue;
import com.bralevex.app.webservice.warehouse.PackageItem;
import com.bralevex.app.webservice.warehouse.UpdatePackageBody;
import com.bralevex.app.webservice.warehouse.WarehouseItem;
import com.bralevex.app.webservice.warehouse.WarehouseItemUrl;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageManagementActivity extends BaseActivity {
    /**
     * Request code for the stock-in screen; onActivityResult reads a location only from results
     * that carry this code.
     */
    private static final int REQUEST_CODE_STOCK_IN = 0;
    /**
     * One blocking dialog, created in onCreate, that every network call shows and then dismisses
     * in both its success and failure callbacks.
     */
    private LoadingDialog progressDialog;

    private int actionType;// 0-create package, 1-update package, 2-package created, 3-stock out
    /**
     * The package being shown, taken from the "package" extra or loaded from the server. The edit
     * handlers mirror changes into it when it is non-null, and it is the object that update and
     * stock-out return as the result.
     */
    private PackageItem packageItem;
    /**
     * Id of the current package, where 0 means none yet. It comes from the extra, from packageItem
     * in initViews, or from the create response, and it feeds the QR viewer, stock-in and the QR
     * file name.
     */
    private long packageId;

    private TextView packageIdText;
    private TextView goodsCodeText;
    private TextView goodsNumberText;
    private TextView goodsNumberUnitText;
    private TextView packageTypeText;
    private TextView goodsColorText;
    private TextView goodsLocationText;
    private TextView createPackageButton;

    /**
     * Stays 0 until a valid amount is entered, and updateSaveButtonState requires it to be above
     * 0.
     */
    private int goodsNumber;
    /**
     * Position in the warehouse_goods_number_unit array. -1 means nothing is selected, and it is
     * passed as is to setSingleChoiceItems so that no row is checked.
     */
    private int goodsNumberUnitIndex = -1;
    /**
     * Zero-based position in warehouse_package_type. The server value is this plus 1, so -1 means
     * no type has been chosen.
     */
    private int packageTypeIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_management);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));

        // Must run before the branch below, because the branch tests the packageItem and packageId
        // that this call sets.
        this.readExtras();

        // A parcelled package takes priority. Only a bare id triggers a server fetch, and then the
        // views are bound only after it loads. If that fetch fails, initViews never runs
        // and no click listeners are attached.
        if (packageItem == null && packageId > 0) {
            loadPackage(packageId);
        } else {
            initViews();
        }
    }

    private void readExtras() {
        // With no extras the mode defaults to 0 (create) and the id to 0, which fails the id > 0
        // test in onCreate.
        actionType = getIntent().getIntExtra("type", 0);
        packageItem = getIntent().getParcelableExtra("package");
        packageId = getIntent().getLongExtra("package_id", 0);
    }

    /**
     * Binds every field for the current actionType, possibly after an asynchronous load, so
     * packageItem may be a server copy. Mode 0 makes all fields editable, mode 1 makes everything
     * except the goods code editable, mode 2 lets the user pick a location and open the QR code,
     * and mode 3 offers only the QR code and the stock-out button.
     */
    private void initViews() {
        if (actionType == 0) {
            this.setTitle(R.string.warehouse_create_package);
            findViewById(R.id.package_id_group).setVisibility(View.GONE);

        } else if (actionType == 1) {
            this.setTitle(R.string.warehouse_package_detail);
        }

        packageIdText = (TextView) findViewById(R.id.package_id_text);
        if (packageItem != null) {
            // The parcelled package's id replaces the extra's id, so that the QR viewer and
            // stock-in use the package that is actually shown.
            packageId = packageItem.packageItemId;
            packageIdText.setText(String.valueOf(packageItem.packageItemId));
        }

        if (actionType == 0) {
            findViewById(R.id.goods_code_container).setOnClickListener(this::onGoodsCodeClick);
        }
        goodsCodeText = (TextView) findViewById(R.id.goods_code_text);
        if (packageItem != null) {
            goodsCodeText.setText(packageItem.packageGoodsCode);
        }

        if (actionType == 0 || actionType == 1) {
            findViewById(R.id.goods_number_container).setOnClickListener(this::onGoodsNumberClick);
        }
        goodsNumberText = (TextView) findViewById(R.id.goods_number_text);
        if (packageItem != null) {
            goodsNumber = packageItem.packageGoodsAmount;
        }
        // Shows 0 when there is no package, which matches the "not entered" state.
        goodsNumberText.setText(String.valueOf(goodsNumber));

        if (actionType == 0 || actionType == 1) {
            findViewById(R.id.goods_number_unit_container).setOnClickListener(this::onGoodsNumberUnitClick);
        }
        goodsNumberUnitText = (TextView) findViewById(R.id.goods_number_unit_text);
        if (packageItem != null) {
            // The server stores the unit as text, so the loop finds the matching array position
            // for preselection in the dialog. If nothing matches, the index stays -1 but the raw
            // text is still shown.
            String[] goodsNumberUnit = getResources().getStringArray(R.array.warehouse_goods_number_unit);
            for (int i = 0; i < goodsNumberUnit.length; i++) {
                if (goodsNumberUnit[i].equals(packageItem.packageGoodsUnit)) {
                    goodsNumberUnitIndex = i;
                    break;
                }
            }
            goodsNumberUnitText.setText(packageItem.packageGoodsUnit);
        }

        if (actionType == 0 || actionType == 1) {
            findViewById(R.id.package_type_container).setOnClickListener(this::onPackageTypeClick);
        }
        packageTypeText = (TextView) findViewById(R.id.package_type_text);
        if (packageItem != null) {
            // The server type is 1-based and must lie between 1 and the array length. For example,
            // type 2 maps to index 1, the second entry of warehouse_package_type.
            packageTypeIndex = packageItem.packageGoodsPackageType - 1;
            packageTypeText.setText(getResources().getTextArray(R.array.warehouse_package_type)[packageItem.packageGoodsPackageType - 1]);
        }

        if (actionType == 0 || actionType == 1) {
            findViewById(R.id.goods_color_container).setOnClickListener(this::onGoodsColorClick);
        }
        goodsColorText = (TextView) findViewById(R.id.goods_color_text);
        if (packageItem != null) {
            // The color is read from the attribute JSON in the form that buildColorAttrJson
            // writes; malformed JSON or a missing key shows an empty string.
            goodsColorText.setText(extractJsonString(packageItem.packageGoodsAttr, "color"));
        }

        if (actionType == 2) {
            findViewById(R.id.goods_location_container).setOnClickListener(this::onGoodsLocationClick);
        } else if (actionType == 0 || actionType == 1) {
            findViewById(R.id.goods_location_group).setVisibility(View.GONE);
        }
        goodsLocationText = (TextView) findViewById(R.id.goods_location_text);
        if (packageItem != null) {
            if (!TextUtils.isEmpty(packageItem.packageGoodsWarehouseItemUrl)) {
                // The location label shows the id built from the stored URL; an empty URL leaves
                // the label at its layout default.
                WarehouseItemUrl waUrl = new WarehouseItemUrl(packageItem.packageGoodsWarehouseItemUrl);
                goodsLocationText.setText(waUrl.buildId());
            }
        }

        TextView names = (TextView) findViewById(R.id.quality_inspector_name_text);
        TextView emails = (TextView) findViewById(R.id.quality_inspector_email_text);
        String name = null;
        String email = null;
        // In create mode the inspector is the logged-in user, matching the QC uid that
        // createPackage sends. Otherwise the package's QC uid is looked up in the contact cache,
        // and both values stay null when it is not found.
        if (actionType == 0) {
            name = AccountSession.INSTANCE.getName();
            email = AccountSession.INSTANCE.getAccountName();
        } else {
            if (packageItem != null) {
                AccountInfo account = ContactCache.INSTANCE.findAccount(packageItem.packageGoodsQcUid);
                if (account != null) {
                    name = account.name;
                    email = account.account;
                }
            }
        }
        // An empty name hides the name row, while the email is set either way, even when it is
        // null.
        if (!TextUtils.isEmpty(name)) {
            names.setText(name);
        } else {
            names.setVisibility(View.GONE);
        }
        emails.setText(email);

        if (actionType == 0) {
            // There is no QR code in create mode because no package id exists yet.
            findViewById(R.id.package_qrcode_group).setVisibility(View.GONE);
        } else {
            findViewById(R.id.package_qrcode_container).setOnClickListener(this::onPackageQrCodeClick);
        }

        createPackageButton = (TextView) findViewById(R.id.create_package_btn);
        // Mode 3 and mode 1 enable the button explicitly. Mode 0 keeps the enabled state from the
        // layout until updateSaveButtonState runs after an edit. Mode 2 and any other value hide
        // the button.
        if (actionType == 3) {
            createPackageButton.setText(R.string.warehouse_add_to_stock_out_process);
            createPackageButton.setEnabled(true);
            createPackageButton.setOnClickListener(this::onStockOutClick);
        } else if (actionType == 1) {
            createPackageButton.setText(R.string.warehouse_update_package);
            createPackageButton.setEnabled(true);
            createPackageButton.setOnClickListener(this::onUpdateClick);
        } else if (actionType == 0) {
            createPackageButton.setOnClickListener(this::onCreateClick);
        } else {
            createPackageButton.setVisibility(View.GONE);
        }
    }

    private void onGoodsCodeClick(View view) {
        showGoodsCodeDialog();
    }

    private void onGoodsNumberClick(View view) {
        showGoodsNumberDialog();
    }

    private void onGoodsNumberUnitClick(View view) {
        showGoodsNumberUnitDialog();
    }

    private void onPackageTypeClick(View view) {
        showPackageTypeDialog();
    }

    private void onGoodsColorClick(View view) {
        showGoodsColorDialog();
    }

    private void onGoodsLocationClick(View view) {
        openStockIn();
    }

    private void onPackageQrCodeClick(View view) {
        Intent intent = new Intent(this, PackageQRCodeViewerActivity.class);
        intent.putExtra("package_id", packageId);
        startActivity(intent);
    }

    /**
     * Stock-out makes no server call; it hands the held package back to the caller.
     */
    private void onStockOutClick(View view) {
        returnPackageResult();
    }

    private void onUpdateClick(View view) {
        updatePackage();
    }

    private void onCreateClick(View view) {
        createPackage();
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
        super.onActivityResult(requestCode, resultCode, data);
        // Only stock-in results are handled. The chosen unit's id goes to the label, and its URL
        // is copied onto packageItem so that a later returnPackageResult carries it. No server
        // call is made here.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_STOCK_IN) {
            WarehouseItem item = data.getParcelableExtra("unit");
            if (item != null) {
                goodsLocationText.setText(item.getId());

                if (packageItem != null) {
                    packageItem.packageGoodsWarehouseItemUrl = item.warehouseItemUrl;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 is the one that ensureStoragePermissionAndSaveQrCode passes when it asks
        // for the permission.
        if (requestCode == 0) {
            // When the permission is granted, this repeats the granted branch of
            // ensureStoragePermissionAndSaveQrCode: it saves the QR image and opens the mode-2
            // screen. A denial only shows a toast, and the package stays created on the server
            // without a saved image.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SaveQrCodeTask task = new SaveQrCodeTask(this);
                task.execute(String.valueOf(packageId), "lacego://package/" + packageId);

                Intent intent = new Intent(this, PackageManagementActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("package_id", packageId);
                startActivity(intent);

            } else {
                Toast.makeText(this, R.string.warehouse_no_external_storage_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Wraps a new EditText in a FrameLayout so that the horizontal margins take effect. The
     * dialogs pass editText.getRootView(), which is this container because the container has no
     * parent.
     */
    private EditText createDialogEditText() {
        FrameLayout container = new FrameLayout(this);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        EditText editText = new EditText(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);

        editText.setLayoutParams(params);
        container.addView(editText);
        return editText;
    }

    private void showGoodsCodeDialog() {
        EditText editText = createDialogEditText();
        new AlertDialog.Builder(this)
                .setTitle(R.string.warehouse_goods_code)
                .setPositiveButton(R.string.alert_confirm, (dialog, which) -> saveGoodsCode(editText, dialog, which))
                .setNegativeButton(R.string.alert_cancel, null)
                .setView(editText.getRootView())
                .show();
    }

    /**
     * Only the label changes, and the code is accepted as typed, including empty text, which keeps
     * the button disabled. createPackage and updatePackage read the code back from the label.
     */
    private void saveGoodsCode(EditText editText, DialogInterface dialog, int which) {
        goodsCodeText.setText(editText.getText().toString());
        updateSaveButtonState();
    }

    private void showGoodsNumberDialog() {
        EditText editText = createDialogEditText();
        // The number keyboard limits typing, but the text is still validated in saveGoodsNumber.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        new AlertDialog.Builder(this)
                .setTitle(R.string.warehouse_goods_number)
                .setPositiveButton(R.string.alert_confirm, (dialog, which) -> saveGoodsNumber(editText, dialog, which))
                .setNegativeButton(R.string.alert_cancel, null)
                .setView(editText.getRootView())
                .show();
    }

    private void saveGoodsNumber(EditText editText, DialogInterface dialog, int which) {
        String number = editText.getText().toString();
        // Rejects input in three steps, and each failure shows a toast and keeps the previous
        // value. Empty or non-digit text fails here, digits beyond int range such as "9999999999"
        // fail to parse below, and "0" fails the value check.
        if (TextUtils.isEmpty(number) || !TextUtils.isDigitsOnly(number)) {
            Toast.makeText(this, R.string.warehouse_invalid_goods_number, Toast.LENGTH_SHORT).show();
            return;
        }
        int value;
        try {
            value = Integer.valueOf(number);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.warehouse_invalid_goods_number, Toast.LENGTH_SHORT).show();
            return;
        }
        if (value <= 0) {
            Toast.makeText(this, R.string.warehouse_invalid_goods_number, Toast.LENGTH_SHORT).show();
            return;
        }
        goodsNumber = value;
        // The label shows the text as typed, so "007" displays with its leading zeros while
        // goodsNumber holds 7.
        goodsNumberText.setText(number);

        if (packageItem != null) {
            packageItem.packageGoodsAmount = value;
        }

        updateSaveButtonState();
    }

    private void showGoodsNumberUnitDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.warehouse_goods_number_unit)
                .setSingleChoiceItems(R.array.warehouse_goods_number_unit, goodsNumberUnitIndex, this::onGoodsUnitSelected)
                .show();
    }

    private void onGoodsUnitSelected(DialogInterface dialog, int which) {
        goodsNumberUnitIndex = which;
        CharSequence name = getResources().getTextArray(R.array.warehouse_goods_number_unit)[which];
        String text = name.toString();
        goodsNumberUnitText.setText(text);

        if (packageItem != null) {
            // Stores the unit as text, the same form that initViews matches against the array.
            packageItem.packageGoodsUnit = text;
        }
        dialog.dismiss();
        updateSaveButtonState();
    }

    private void showPackageTypeDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.warehouse_package_type)
                .setSingleChoiceItems(R.array.warehouse_package_type, packageTypeIndex, this::onPackageTypeSelected)
                .show();
    }

    private void onPackageTypeSelected(DialogInterface dialog, int which) {
        packageTypeIndex = which;
        CharSequence name = getResources().getTextArray(R.array.warehouse_package_type)[which];
        packageTypeText.setText(name);

        if (packageItem != null) {
            // Converts back to the 1-based server value; for example, row 0 becomes type 1.
            packageItem.packageGoodsPackageType = which + 1;
        }
        dialog.dismiss();
        updateSaveButtonState();
    }

    private void showGoodsColorDialog() {
        EditText editText = createDialogEditText();
        new AlertDialog.Builder(this)
                .setTitle(R.string.warehouse_goods_color)
                .setPositiveButton(R.string.alert_confirm, (dialog, which) -> saveGoodsColor(editText, dialog, which))
                .setNegativeButton(R.string.alert_cancel, null)
                .setView(editText.getRootView())
                .show();
    }

    private void saveGoodsColor(EditText editText, DialogInterface dialog, int which) {
        goodsColorText.setText(editText.getText().toString());

        if (packageItem != null) {
            // Rebuilds the whole attribute string from the label, so the stored JSON then holds
            // only the color key.
            packageItem.packageGoodsAttr = buildColorAttrJson();
        }

        updateSaveButtonState();
    }

    private void openStockIn() {
        // Stock-in needs an existing package; without an id the user only sees a tip.
        if (packageId > 0) {
            Intent intent = new Intent(this, PackageStockInActivity.class);
            intent.putExtra("package_id", packageId);
            startActivityForResult(intent, REQUEST_CODE_STOCK_IN);
        } else {
            Toast.makeText(this, R.string.warehouse_goods_stock_in_tip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the request entirely from the labels and the index fields. goodsNumberUnitIndex is
     * used directly as an array index, so a unit must already be chosen, which
     * updateSaveButtonState requires before it enables the button.
     */
    private void createPackage() {
        progressDialog.show();
        CreatePackageBody body = new CreatePackageBody();
        body.packageGoodsCode = goodsCodeText.getText().toString();
        body.packageGoodsAmount = goodsNumber;
        body.packageGoodsUnit = getResources().getStringArray(R.array.warehouse_goods_number_unit)[goodsNumberUnitIndex];
        body.packageGoodsPackageType = packageTypeIndex + 1;
        body.packageGoodsAttr = buildColorAttrJson();
        body.packageGoodsQcUid = AccountSession.INSTANCE.getUid();

        ApiClient.INSTANCE.getWarehouseApi().createPackage(body).enqueue(new Callback<BaseResponse<PackageIdValue>>() {
            @Override
            public void onResponse(Call<BaseResponse<PackageIdValue>> call, Response<BaseResponse<PackageIdValue>> response) {
                progressDialog.dismiss();
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    // The new id is kept in the field because the QR task and the follow-up screen
                    // both use it. This activity stays open after creating.
                    packageId = response.body().value.packageId;
                    ensureStoragePermissionAndSaveQrCode();
                    Toast.makeText(PackageManagementActivity.this, R.string.warehouse_create_package_succeeded, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PackageManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<PackageIdValue>> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(PackageManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void updatePackage() {
        progressDialog.show();
        UpdatePackageBody body = new UpdatePackageBody();
        body.packageId = this.packageId;
        body.packageGoodsCode = goodsCodeText.getText().toString();
        body.packageGoodsAmount = goodsNumber;
        // Falls back to the label text when the loaded unit was not found in the array, so a
        // server unit outside the list is sent back unchanged.
        body.packageGoodsUnit = goodsNumberUnitIndex >= 0
                ? getResources().getStringArray(R.array.warehouse_goods_number_unit)[goodsNumberUnitIndex]
                : goodsNumberUnitText.getText().toString();
        body.packageGoodsPackageType = packageTypeIndex + 1;
        body.packageGoodsAttr = buildColorAttrJson();
        // Keeps the package's original inspector and uses the current user only when there is no
        // package.
        body.packageGoodsQcUid = packageItem == null ? AccountSession.INSTANCE.getUid() : packageItem.packageGoodsQcUid;

        ApiClient.INSTANCE.getWarehouseApi().updatePackage(body).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                progressDialog.dismiss();
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    Toast.makeText(PackageManagementActivity.this, R.string.warehouse_update_package_succeeded, Toast.LENGTH_SHORT).show();

                    // Only mode 1 finishes, returning packageItem, which already carries the
                    // dialog edits that were mirrored into it.
                    if (actionType == 1) {
                        Intent intent = new Intent();
                        intent.putExtra("package", packageItem);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                } else {
                    Toast.makeText(PackageManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(PackageManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void loadPackage(long packageId) {
        progressDialog.show();
        ApiClient.INSTANCE.getWarehouseApi().getPackage(packageId).enqueue(new Callback<BaseResponse<PackageItem>>() {

            @Override
            public void onResponse(Call<BaseResponse<PackageItem>> call, Response<BaseResponse<PackageItem>> response) {
                progressDialog.dismiss();
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    // The loaded package fills the still-null packageItem before initViews runs,
                    // so every field is bound from it.
                    packageItem = response.body().value;
                    initViews();
                } else {
                    Toast.makeText(PackageManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<PackageItem>> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(PackageManagementActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Returns the held package, which may carry a location URL updated in onActivityResult.
     */
    private void returnPackageResult() {
        Intent intent = new Intent();
        intent.putExtra("package", packageItem);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Produces a new JSON object whose only key is "color", taken from the color label.
     */
    private String buildColorAttrJson() {
        //{"color":"white"}
        JSONObject json = new JSONObject();
        try {
            json.put("color", goodsColorText.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Returns an empty string for malformed JSON or a missing key instead of throwing, so callers
     * can put the result straight into a view.
     */
    private String extractJsonString(String value, String key) {
        try {
            JSONObject json = new JSONObject(value);
            return json.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The button is enabled only when all five fields are filled. For example, code "A1", number
     * 5, a unit and a type chosen but the color empty gives disabled.
     */
    private void updateSaveButtonState() {
        boolean enabled = !TextUtils.isEmpty(goodsCodeText.getText())
                && goodsNumber > 0
                && goodsNumberUnitIndex >= 0
                && packageTypeIndex >= 0
                && !TextUtils.isEmpty(goodsColorText.getText());

        createPackageButton.setEnabled(enabled);
    }

    private void ensureStoragePermissionAndSaveQrCode() {
        // With the write permission already granted, the work continues immediately. Otherwise the
        // system is asked, and the work resumes in onRequestPermissionsResult.
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
            SaveQrCodeTask task = new SaveQrCodeTask(this);
            // The parameters go in the order doInBackground reads them: first the id for the file
            // name and label, then the text to encode in the QR code.
            task.execute(String.valueOf(packageId), "lacego://package/" + packageId);

            // Only package_id is passed, so the new mode-2 instance loads the package from the
            // server and binds its views afterwards.
            Intent intent = new Intent(this, PackageManagementActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("package_id", packageId);
            startActivity(intent);

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }

    /**
     * Renders and saves the QR image off the main thread. The activity is held weakly so that the
     * task does not keep it alive; it is needed only for the media scan.
     */
    private static class SaveQrCodeTask extends AsyncTask<String, Void, Void> {
        private WeakReference<PackageManagementActivity> activityRef;

        public SaveQrCodeTask(PackageManagementActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... params) {
            String packageId = params[0];
            Bitmap bitmap = QrCodeUtils.createQrCodeBitmap(params[1]);
            // Frames the raw QR code with a label that has the same "P" prefix as the file name.
            bitmap = drawQrWithLabel(bitmap, "P" + packageId);
            saveBitmapAsJpeg(packageId, bitmap);
            return null;
        }

        private Bitmap drawQrWithLabel(Bitmap qr, String label) {
            int qrWidth = qr.getWidth();
            int qrBorderWidth = 20;//px
            // The canvas is 100 px larger than the QR code in each direction. For a 400 px code it
            // is 500 by 500, with the code at x 50 to 450 and y 20 to 420, which leaves an 80 px
            // band below for the label.
            int bitmapWidth = qrWidth + 100;
            int bitmapHeight = qrWidth + 100;
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.setDensity(72);
            // Fills the canvas with white first, because an RGB_565 bitmap has no alpha and the
            // code and label need a white background.
            canvas.drawColor(Color.WHITE);
            Paint qrPaint = new Paint();
            qrPaint.setAntiAlias(true);
            Rect r = new Rect();
            r.left = (bitmapWidth - qrWidth) / 2;
            r.top = qrBorderWidth;
            r.right = (bitmapWidth + qrWidth) / 2;
            r.bottom = qrBorderWidth + qrWidth;
            canvas.drawBitmap(qr, null, r, qrPaint);

            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(28f);

            // label is vertically centered in the area below the QR code
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            RectF rectArea = new RectF(0, r.bottom, bitmapWidth, bitmapHeight);
            // Shifts the baseline from the band's centre by half the text height minus the
            // descent. For example, with top -30 and bottom 8 the shift is 19 - 8 = 11, so for a
            // 400 px code the band is 420 to 500 and the baseline is at 471.
            float baseline = rectArea.centerY() + ((fm.bottom - fm.top) / 2 - fm.bottom);
            canvas.drawText(label, rectArea.centerX(), baseline, textPaint);

            // The source QR bitmap is recycled here, so the caller must use only the returned
            // bitmap.
            qr.recycle();
            return bitmap;
        }

        private void saveBitmapAsJpeg(String packageId, Bitmap bitmap) {
            // Creates the package image directory when it is missing, before the file is opened.
            File dir = new File(AppDirectories.packageDir + File.separator);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The file name matches the label, and an existing file with the same name is
            // overwritten.
            File file = new File(dir, "P" + packageId + ".jpg");

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                PackageManagementActivity activity = activityRef.get();
                if (activity != null) {
                    // Asks the media scanner to index the new JPEG; this step is skipped when the
                    // activity has already been collected.
                    MediaScannerConnection.scanFile(activity,
                            new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Recycles the composed bitmap in the finally block, so it is released whether or
                // not the write succeeded.
                bitmap.recycle();
            }
        }
    }
}

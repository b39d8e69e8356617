/*
 * Scans a QR code from the camera, or from an image picked from the album, and routes the decoded
 * text by its prefix to a user profile, an order, a warehouse item, a package or a generic result
 * screen. The int extra "from" (fromType) decides whether a scanned value is handed back to the
 * caller through setResult or a new screen is opened. Camera reads and album decodes both end in
 * onQRCodeRead, where the scanned flag lets only the first non-empty text act. The camera runs
 * between onStart and onStop once permission is held. onCreate sizes and places the square scan
 * target.
 */
package com.bralevex.app.profile;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.bralevex.app.R;
import com.bralevex.app.message.ContactProfileActivity;
import com.bralevex.app.order_v2.OrderDetailActivity;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.DisplayUtils;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.warehouse.PackageManagementActivity;
import com.bralevex.app.warehouse.ShelfManagementActivity;
import com.bralevex.app.webservice.warehouse.WarehouseItemUrl;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;
import com.bralevex.app.widget.ScannerTargetView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class QRCodeScannerActivity extends BaseActivity implements QRCodeReaderView.OnQRCodeReadListener {

    public static final String TAG = "QRCodeScannerActivity";

    /**
     * Decodes a picked image off the main thread and feeds the result into onQRCodeRead, so album
     * images follow the same routing as camera reads. The activity is held weakly so a running
     * task does not keep a closed screen alive.
     */
    static private class QRDecodeTask extends AsyncTask<String,Integer,String> {

        private WeakReference<QRCodeScannerActivity> activityRef;

        public QRDecodeTask(QRCodeScannerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // The activity may already be gone when the task starts or ends, so each UI step
            // checks the weak reference first.
            QRCodeScannerActivity activity = this.activityRef.get();
            if(activity != null) {
                activity.progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... path) {
            return decodeQRCode(path);
        }

        /**
         * Only the first path is decoded; any further paths are ignored.
         */
        protected String decodeQRCode(String... path) {
            return com.dlazaro66.qrcodereaderview.QrCodeUtils.decodeQrCode(path[0]);
        }

        @Override
        protected void onPostExecute(String text) {
            onQRCodeDecoded(text);
        }

        /**
         * A null or empty decode shows a toast and leaves the scanner open, unlike a malformed id
         * in onQRCodeRead, which closes it.
         */
        protected void onQRCodeDecoded(String text) {
            QRCodeScannerActivity activity = this.activityRef.get();
            if(activity != null) {
                activity.progressDialog.dismiss();
                if (!TextUtils.isEmpty(text)) {
                    // Points are passed as null because onQRCodeRead routes on the text alone.
                    activity.onQRCodeRead(text, null);
                } else {
                    Toast.makeText(activity, R.string.no_valid_qrcode, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private QRCodeReaderView readerView;
    private ScannerTargetView targetView;
    private LoadingDialog progressDialog;
    /**
     * Set on the first accepted read. The reader calls onQRCodeRead for each frame while a code is
     * in view, so later reads of this instance, album decodes included, are ignored.
     */
    private AtomicBoolean scanned = new AtomicBoolean(false);

    /**
     * Side length of the square target in pixels. targetTop is its top offset and scanHeight is
     * the usable height, which computeTargetTop fills in.
     */
    private int targetSize;
    private int targetTop;
    private int scanHeight;

    /**
     * Defaults to 0. A value of 2 returns results to the caller, and 1 changes which mode the
     * package screen opens in.
     */
    private int fromType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qrcode);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.fromType = getIntent().getIntExtra("from",0);

        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));

        readerView = (QRCodeReaderView) findViewById(R.id.qrcode_view);
        readerView.setOnQRCodeReadListener(this);

        targetSize = DisplayUtils.toPx(this, 240);

        // Must run before updateTargetRect, because it also sets scanHeight, which is passed as
        // the height there. While scanHeight is zero, no rect would be set.
        this.targetTop = computeTargetTop();

        targetView = (ScannerTargetView) findViewById(R.id.scanner_target_view);
        updateTargetRect(getResources().getDisplayMetrics().widthPixels, scanHeight);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Request code 0 is matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            readerView.startCamera();
        } else {
            ActivityCompat.requestPermissions(this,new String[]{ Manifest.permission.CAMERA}, 0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors the check in onStart, so stopCamera is only called when the camera could have
        // been started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            readerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Recreating runs onStart again, this time with the permission held, which starts
                // the camera. A denial leaves the preview off.
                recreate();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_qrcode_scanner, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_album) {
            ImageUtils.openImagePicker(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only image-picker results with request code 100 are handled. The picked images come in
        // the "ImagePickerImages" extra, and only the first one is decoded.
        if (resultCode == RESULT_OK && requestCode == 100) {
            ArrayList<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
            new QRDecodeTask(this).execute(images.get(0).getPath());
        }
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        Log.i(TAG, "scan text is " + text);
        if(!TextUtils.isEmpty(text) && !scanned.get()) {
            scanned.set(true);
            if(text.startsWith("exampleapp://user/")) {
                String uidText = text.substring("exampleapp://user/".length());
                long uid;
                try {
                    uid = Long.valueOf(uidText).longValue();
                } catch (NumberFormatException e) {
                    rejectCode();
                    return;
                }
                // "from" == 2: the caller only wants the scanned value back
                if(this.fromType == 2) {
                    Intent data = new Intent();
                    data.putExtra("salesman_uid", uid);
                    this.setResult(RESULT_OK, data);
                } else {
                    // Every other caller gets the contact profile opened with from=1.
                    Intent intent = new Intent(this, ContactProfileActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("from",1);
                    startActivity(intent);
                }
                finish();
            } else if (text.startsWith("exampleapp://order/")) {
                // Only the fromType 2 path parses the id. Other callers pass the whole text to the
                // order screen as "order_extra_schema".
                if(this.fromType == 2) {
                    String idText = text.substring("exampleapp://order/".length());
                    long orderId;
                    try {
                        orderId = Long.valueOf(idText);
                    } catch (NumberFormatException e) {
                        rejectCode();
                        return;
                    }
                    Intent data = new Intent();
                    data.putExtra("order_id",orderId);
                    this.setResult(RESULT_OK, data);
                    finish();
                } else {
                    Intent intent = new Intent(this, OrderDetailActivity.class);
                    intent.putExtra("order_extra_schema", text);
                    // Role 1 users must choose an operation in a dialog that cannot be cancelled.
                    // Everyone else opens the order with for_process_order 0.
                    if (AccountSession.INSTANCE.getRole() == 1) {
                        new AlertDialog.Builder(this).setCancelable(false)
                                .setTitle(R.string.order_v2_scan_operate_selector)
                                .setItems(R.array.order_operator_selector, (dialog, which) -> onOrderOperatorSelected(intent, dialog, which)).show();
                    } else {
                        intent.putExtra("for_process_order", 0);
                        startActivity(intent);
                        finish();
                    }
                }
            } else if(text.startsWith("lacego://warehouse/")) {
                // WarehouseItemUrl parses the text. A shelf opens shelf management in type 1, a
                // unit returns "unit_uri" to the caller, and any other item type does neither
                // before finishing.
                WarehouseItemUrl itemUrl = new WarehouseItemUrl(text);
                switch (itemUrl.getItemType()) {
                    case SHELF: {
                        Intent intent = new Intent(this,ShelfManagementActivity.class);
                        intent.putExtra("type",1);
                        intent.putExtra("shelf_uri",text);
                        this.startActivity(intent);
                    }
                    break;

                    case UNIT: {
                        Intent data = new Intent();
                        data.putExtra("unit_uri", text);
                        this.setResult(RESULT_OK, data);
                    }
                    break;
                }
                finish();
            } else if(text.startsWith("lacego://package/")) {
                // The id is parsed here to validate it. The fromType 2 branch returns the original
                // string, while the screen-opening branches pass the parsed Long.
                String packageIdStr = text.substring("lacego://package/".length());
                Long packageId;
                try {
                    packageId = Long.valueOf(packageIdStr);
                } catch (NumberFormatException e) {
                    rejectCode();
                    return;
                }
                if (this.fromType == 2) {
                    Intent data = new Intent();
                    data.putExtra("package_id", packageIdStr);
                    this.setResult(RESULT_OK, data);
                } else if(this.fromType == 1){
                    Intent intent = new Intent(this,PackageManagementActivity.class);
                    intent.putExtra("package_id",packageId);
                    intent.putExtra("type",2);
                    this.startActivity(intent);
                } else{
                    Intent intent = new Intent(this,PackageManagementActivity.class);
                    intent.putExtra("package_id",packageId);
                    intent.putExtra("type",1);
                    this.startActivity(intent);
                }
                finish();
            } else {
                // Text matching none of the known prefixes is shown raw on the generic result
                // screen.
                Intent intent = new Intent(this, QRCodeScanResultActivity.class);
                intent.putExtra("qr_code_info", text);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Choice 0 maps to for_process_order 2 and any other choice maps to 1, so this depends on the
     * order of entries in R.array.order_operator_selector.
     */
    private void onOrderOperatorSelected(Intent intent, DialogInterface dialog, int which) {
        if(which == 0) {
            intent.putExtra("for_process_order", 2);
        } else {
            intent.putExtra("for_process_order", 1);
        }
        startActivity(intent);
        finish();
    }

    // A code with the expected prefix but an unreadable id closes the screen with a toast.
    private void rejectCode() {
        Toast.makeText(this, R.string.no_valid_qrcode, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Centers the target horizontally at targetTop. For example, width 1080 and targetSize 720
     * give left 180 and right 900. Nothing is set when either size is zero or negative.
     */
    private void updateTargetRect(int width, int height) {
        if(width > 0 && height > 0) {
            Rect rect = new Rect();
            rect.left = (width - targetSize)/2;
            rect.top = targetTop;
            rect.right = rect.left + targetSize;
            rect.bottom = rect.top + targetSize;
            targetView.setTargetRect(rect);
        }
    }

    // Centers the scan target (plus the space below it) vertically in the area under the toolbar
    private int computeTargetTop() {
        // Usable height is the screen height minus the toolbar size and the value of
        // DisplayUtils.toPx(this). It is kept in scanHeight for updateTargetRect.
        this.scanHeight = getResources().getDisplayMetrics().heightPixels
                - getResources().getDimensionPixelSize(R.dimen.tool_bar_size) - DisplayUtils.toPx(this);

        // Reserves 48 dp under the target. For example, with scanHeight 1800, targetSize 720 and
        // 48 dp equal to 144 px, the top is (1800 - 864) / 2 = 468.
        int totalHeight = this.targetSize + DisplayUtils.toPx(this, 48);
        return (this.scanHeight - totalHeight) / 2;
    }
}

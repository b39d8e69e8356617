/*
 * Shows a QR code for an order whose id and details arrive as intent extras, and lets a role-1
 * user save or share a printable page built from the order. onCreate builds a local Order from the
 * extras and starts QrCodeLoadTask. On a worker thread the task first fetches the order
 * requirement through the API, which may start an async fetch of an attached image into qrBitmap,
 * and then encodes the order link as a QR bitmap. Back on the UI thread that bitmap goes into
 * qrImageView. Save and share both call createPrintableBitmap, which returns null until the
 * requirement has loaded, then write the drawn page as a JPEG.
 */
package com.bralevex.app.order_v2;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order_v2.Order;
import com.bralevex.app.webservice.order_v2.OrderRequirement;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * State here is shared between the UI thread and the background task: orderRequirement and
 * qrBitmap are written off the UI thread and read later by createPrintableBitmap.
 */
public class OrderQRCodeActivity extends BaseActivity {

    /**
     * Despite its name, this holds the attached order image scaled by loadImageAttachment, not the
     * QR code; the QR code lives only in qrImageView. Stays null if there is no attachment or the
     * fetch fails.
     */
    private Bitmap qrBitmap;

    private LoadingDialog progressDialog;
    private ImageView qrImageView;
    /**
     * Built only in onCreate and only for a valid id; while it is null, saving does nothing and
     * createPrintableBitmap returns null.
     */
    private Order order;
    /**
     * Assigned by loadOrderRequirement on the task's worker thread, and null after a failed
     * request. createPrintableBitmap overwrites its empty text fields with " " in place.
     */
    private OrderRequirement orderRequirement;
    /**
     * -1 marks an order id that is missing from the intent.
     */
    private long orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_qrcode);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.creating_qrcode));

        qrImageView = (ImageView) findViewById(R.id.order_qrcode);

        Intent intent = getIntent();
        if (intent != null) {
            // The -1 default is what the check below treats as an invalid order.
            orderId = intent.getLongExtra("order_id", -1);
        }
        if (orderId != -1) {
            ((TextView) findViewById(R.id.customer_name)).setText(intent.getStringExtra("customer_name"));
            ((TextView) findViewById(R.id.creator_name)).setText(intent.getStringExtra("creator_name"));
            // Defaults to 0 when the extra is absent, so the shown and stored time falls back to
            // the epoch.
            long orderCreateTime =  intent.getLongExtra("create_time", 0);
            ((TextView) findViewById(R.id.create_time)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(orderCreateTime)));

            // The order is rebuilt from extras rather than fetched; this object feeds both the
            // header text views and the printable page.
            order = new Order();
            order.orderId = orderId;
            order.orderCreateTime = orderCreateTime;
            order.goodsInfo = intent.getParcelableExtra("feed_info");
            order.goodsCode = intent.getStringExtra("goods_code");
            order.orderColor = intent.getStringExtra("order_color");

            ((TextView) findViewById(R.id.order_id)).setText(order.getOrderIdDisplay());

            // The task both loads the order requirement and encodes this link, with the loading
            // dialog shown until both steps finish.
            new QrCodeLoadTask(this).execute("exampleapp://order/"+orderId);

        } else {
            // Without a valid id nothing is loaded; the dialog's only button closes the activity
            // through onInvalidOrderIdConfirmed.
            new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.order_v2_invalidate_order_id).setNegativeButton(R.string.confirm_confirm_delivery, this::onInvalidOrderIdConfirmed).show();
        }
    }

    /**
     * Signature matches DialogInterface.OnClickListener so it can be passed as a method reference;
     * the dialog and button arguments are ignored.
     */
    private void onInvalidOrderIdConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The drawable is null if the QR code was never set. When it is set through setImageBitmap
        // it is a BitmapDrawable, so the cast holds.
        BitmapDrawable drawable = (BitmapDrawable) qrImageView.getDrawable();
        if (drawable != null) {
            Bitmap oldBitmap = drawable.getBitmap();
            oldBitmap.recycle();
        }
        if (qrBitmap != null) {
            qrBitmap.recycle();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only role 1 gets the save and share items; for every other role the default menu is used
        // and those actions cannot be reached.
        if (AccountSession.INSTANCE.getRole() == 1) {
            getMenuInflater().inflate(R.menu.menu_order_qr_code, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_save:
                checkPermissionAndSave();
                return true;

            case R.id.action_share:
                sharePrintableImage();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was cancelled, which is handled the same as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AppDirectories.INSTANCE.ensureDirectories();

            // Request code 0 is the one checkPermissionAndSave uses. Directories are created before saving, as
            // on the already-granted path.
            if (requestCode == 0) {
                savePrintableImage();
            }
        } else {
            Toast.makeText(this, R.string.download_permission_tips, Toast.LENGTH_SHORT).show();
        }
    }

    private void checkPermissionAndSave() {
        // The request code 0 used below is the one onRequestPermissionsResult checks before
        // saving.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
           ==  PackageManager.PERMISSION_GRANTED) {

            // Permissions are granted
            AppDirectories.INSTANCE.ensureDirectories();

            savePrintableImage();

        } else {
            // Permissions are not granted, try to get permissions
            ActivityCompat.requestPermissions(this,
                                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                              0);
        }
    }

    /**
     * Writes the printable page to the app's root directory, named after the display order id, so
     * saving the same order again overwrites the earlier file.
     */
    private void savePrintableImage() {
        if (order != null) {

            // Null here usually means the requirement has not loaded, has failed, or has no
            // positive submit time.
            Bitmap bitmap = createPrintableBitmap();
            if (bitmap == null) {
                Toast.makeText(this, R.string.create_printable_order_detail_failed, Toast.LENGTH_SHORT).show();
                return;
            }

            FileOutputStream outputStream = null;

            try {
                String fileName = order.getOrderIdDisplay() + ".jpg";
                String path = AppDirectories.rootDir + "/" + fileName;
                outputStream = new FileOutputStream(path);
                // JPEG at quality 80; RGB_565 has no alpha, so nothing is lost to the format.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

                ImageUtils.scanMediaFile(this, fileName);

                // The toast shows the full path that was written.
                Toast.makeText(this, "成功保存到" + path, Toast.LENGTH_SHORT).show();

            } catch (FileNotFoundException e) {
                Toast.makeText(this, R.string.create_printable_order_detail_failed, Toast.LENGTH_SHORT).show();
                e.printStackTrace();

            } finally {
                // Recycled in finally because the bitmap is only needed for compress, which has
                // already finished on every path that reaches the write; it is freed even when the
                // file cannot be opened.
                bitmap.recycle();

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same drawing as saving, but the JPEG goes to a fixed file in the external cache, so each
     * share overwrites the previous one. The file is exposed to the chosen app through the URI
     * from ImageUtils.getFileUri, and no storage permission is requested here.
     */
    private void sharePrintableImage() {
        Bitmap bitmap = createPrintableBitmap();
        if (bitmap == null) {
            Toast.makeText(this, R.string.create_printable_order_detail_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        FileOutputStream outputStream = null;
        try {
            File jpgFile = new File(getExternalCacheDir(), "order_qrcode.jpg");
            outputStream = new FileOutputStream(jpgFile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, ImageUtils.getFileUri(this, jpgFile));
            // The chooser lets the user pick the target app; that app reads the file, not the
            // bitmap.
            startActivity(Intent.createChooser(intent, getString(R.string.choose_app_to_share)));

        } catch (FileNotFoundException e) {
            Toast.makeText(this, R.string.create_printable_order_detail_failed, Toast.LENGTH_SHORT).show();
            e.printStackTrace();

        } finally {
            // Safe to recycle right after starting the chooser because the image has already been
            // written to disk.
            bitmap.recycle();

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws the requirement sheet on a fixed-size canvas using hard-coded pixel positions.
     * yPosition is a running cursor moved down section by section, with two columns starting at x
     * 156 and 611 inside a frame from x 140 to 1050. Returns null unless both order and
     * orderRequirement exist and submitTime is positive. The caller owns the result and must
     * recycle it.
     */
    private Bitmap createPrintableBitmap() {
        if (order == null || orderRequirement == null || orderRequirement.submitTime <= 0) return null;

        int width = 1190; // 210 mm
        int height = 1684; // 297 mm

        // RGB_565 uses two bytes per pixel and drops alpha, so the page is painted white first.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bitmap);
        c.setDensity(144);
        c.drawColor(Color.WHITE);

        // Of the three text paints, only the title paint is centered; the other two draw from the
        // given left x. The two bold paints load the same asset font on every call.
        TextPaint textPaint_28pt = new TextPaint();
        textPaint_28pt.setAntiAlias(true);
        textPaint_28pt.setColor(Color.BLACK);
        textPaint_28pt.setTextSize(44);
        textPaint_28pt.setTextAlign(Paint.Align.CENTER);
        textPaint_28pt.setFakeBoldText(true);
        textPaint_28pt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fzlsjt.ttf"));

        TextPaint textPaint_24pt = new TextPaint();
        textPaint_24pt.setAntiAlias(true);
        textPaint_24pt.setColor(Color.BLACK);
        textPaint_24pt.setTextSize(32);
        textPaint_24pt.setFakeBoldText(true);
        textPaint_24pt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fzlsjt.ttf"));

        TextPaint textPaint_16pt = new TextPaint();
        textPaint_16pt.setAntiAlias(true);
        textPaint_16pt.setColor(Color.BLACK);
        textPaint_16pt.setTextSize(24);

        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        Paint linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(1);

        // setup order requirement title
        Paint.FontMetrics fontMetrics = textPaint_28pt.getFontMetrics();
        RectF rect = new RectF(0, 96, 1190, 136);
        // Centers the title's glyph box on the rect's middle line. centerY is (96+136)/2 = 116,
        // and the baseline is pushed down by half the font height less its descent.
        float baseline = rect.centerY() + (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
        c.drawText(getText(R.string.order_requirement_detail).toString(), rect.centerX(), baseline, textPaint_28pt);

        float col2X = 156;
        float col3X = 611;

        // The top frame line is at y 156 and spans x 140 to 1190-140 = 1050.
        float yPosition = 156;
        c.drawLine(140, yPosition, width - 140, yPosition, linePaint);

        // setup submit time and feed code
        yPosition += 36;
        // Labels sit at y 192 and their values 52 px lower at y 244.
        c.drawText(getText(R.string.order_requirement_submit_time).toString(), col2X, yPosition, textPaint_24pt);
        c.drawText(getText(R.string.feed_code).toString(), col3X, yPosition, textPaint_24pt);

        String submitTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(orderRequirement.submitTime));
        yPosition += 52;
        c.drawText(submitTime, col2X, yPosition, textPaint_16pt);
        // For the code, goodsInfo.code is preferred, then goodsCode, otherwise a single space is
        // drawn.
        if (order.goodsInfo != null && !TextUtils.isEmpty(order.goodsInfo.code)) {
            c.drawText(order.goodsInfo.code, col3X, yPosition, textPaint_16pt);

        } else if (!TextUtils.isEmpty(order.goodsCode)){
            c.drawText(order.goodsCode, col3X, yPosition, textPaint_16pt);

        } else {
            c.drawText(" ", col3X, yPosition, textPaint_16pt);
        }

        // This row closes at y 260. The center divider at x 595 joins the top line at 156 to this
        // line.
        yPosition += 16;
        c.drawLine(140, yPosition, width - 140, yPosition, linePaint);
        c.drawLine(width / 2, 156, width / 2, yPosition, linePaint);

        // setup color and order number
        yPosition += 36;
        c.drawText(getText(R.string.order_requirement_goods_color).toString(), col2X, yPosition, textPaint_24pt);
        c.drawText(getText(R.string.order_requirement_count).toString(), col3X, yPosition, textPaint_24pt);

        // Empty fields are replaced with " " in the model object itself, not a copy, so the change
        // persists after drawing.
        if (TextUtils.isEmpty(order.orderColor)) order.orderColor = " ";
        // Wrap width is 1190/2 - 172 = 423, so left-column text starting at 156 ends by 579, short
        // of the divider at 595. Right-column text from 611 ends by 1034, inside the frame at
        // 1050.
        StaticLayout staticLayout = new StaticLayout(order.orderColor, textPaint_16pt, width / 2 - 172,
                                                     Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, true);
        c.save();
        // StaticLayout draws from the canvas origin, so the canvas is moved to the column x, 26 px
        // below the label baseline. save/restore undo the translation for the next block.
        c.translate(col2X, yPosition + 26);
        staticLayout.draw(c);
        c.restore();

        if (TextUtils.isEmpty(orderRequirement.orderNumber)) orderRequirement.orderNumber = " ";
        staticLayout = new StaticLayout(orderRequirement.orderNumber, textPaint_16pt, width / 2 - 172,
                                        Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, true);
        c.save();
        c.translate(col3X, yPosition + 26);
        staticLayout.draw(c);
        c.restore();

        // Fixed 138 px rows: labels at y 296, then the line at 434. The divider runs from 434-174
        // = 260 up to it, continuing the one above; text longer than the row is not clipped.
        yPosition += 138;
        c.drawLine(140, yPosition, width - 140, yPosition, linePaint);
        c.drawLine(width / 2, yPosition - 174, width / 2, yPosition, linePaint);

        // setup ingredient and size
        yPosition += 36;
        c.drawText(getText(R.string.order_requirement_ingredient).toString(), col2X, yPosition, textPaint_24pt);
        c.drawText(getText(R.string.order_requirement_size).toString(), col3X, yPosition, textPaint_24pt);

        if (TextUtils.isEmpty(orderRequirement.orderComposition)) orderRequirement.orderComposition = " ";
        staticLayout = new StaticLayout(orderRequirement.orderComposition, textPaint_16pt, width / 2 - 172,
                                        Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, true);
        c.save();
        c.translate(col2X, yPosition + 26);
        staticLayout.draw(c);
        c.restore();

        if (TextUtils.isEmpty(orderRequirement.orderSize)) orderRequirement.orderSize = " ";
        staticLayout = new StaticLayout(orderRequirement.orderSize, textPaint_16pt, width / 2 - 172,
                                        Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, true);
        c.save();
        c.translate(col3X, yPosition + 26);
        staticLayout.draw(c);
        c.restore();

        // Second two-column row: labels at 470, then the line at 608, with the divider from 434 to
        // 608.
        yPosition += 138;
        c.drawLine(140, yPosition, width - 140, yPosition, linePaint);
        c.drawLine(width / 2, yPosition - 174, width / 2, yPosition, linePaint);

        // setup color
        yPosition += 36;
        c.drawText(getText(R.string.order_requirement_color).toString(), col2X, yPosition, textPaint_24pt);

        if (TextUtils.isEmpty(orderRequirement.orderDyeing)) orderRequirement.orderDyeing = " ";
        // Full-width sections wrap at 1190-312 = 878, so text runs from x 156 to 1034.
        staticLayout = new StaticLayout(orderRequirement.orderDyeing, textPaint_16pt, width - 312,
                                        Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, true);
        c.save();
        c.translate(col2X, yPosition + 26);
        staticLayout.draw(c);
        c.restore();

        // Full-width rows are 106 px: this line lands at y 750, and the packaging line at 892.
        yPosition += 106;
        c.drawLine(140, yPosition, width - 140, yPosition, linePaint);

        // setup packaging
        yPosition += 36;
        c.drawText(getText(R.string.order_requirement_packaging).toString(), col2X, yPosition, textPaint_24pt);

        if (TextUtils.isEmpty(orderRequirement.orderPackage)) orderRequirement.orderPackage = " ";
        staticLayout = new StaticLayout(orderRequirement.orderPackage, textPaint_16pt, width - 312,
                                        Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, true);
        c.save();
        c.translate(col2X, yPosition + 26);
        staticLayout.draw(c);
        c.restore();

        yPosition += 106;
        c.drawLine(140, yPosition, width - 140, yPosition, linePaint);

        // setup remarks
        yPosition += 36;
        c.drawText(getText(R.string.order_requirement_remarks).toString(), col2X, yPosition, textPaint_24pt);

        if (TextUtils.isEmpty(orderRequirement.orderRemark)) orderRequirement.orderRemark = " ";
        staticLayout = new StaticLayout(orderRequirement.orderRemark, textPaint_16pt, width - 312,
                                        Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, true);
        c.save();
        c.translate(col2X, yPosition + 26);
        staticLayout.draw(c);
        c.restore();

        // The remarks row is taller, closing at y 1134. The two side borders then run from 156
        // down to it.
        yPosition += 206;
        c.drawLine(140, yPosition, width - 140, yPosition, linePaint);

        c.drawLine(140, 156, 140, yPosition, linePaint);
        c.drawLine(width - 140, 156, width - 140, yPosition, linePaint);

        // order id
        c.drawText(order.getOrderIdDisplay(), 140, yPosition + 24, textPaint_16pt);

        // setup attached order image, centered in a 420x420 box
        if (qrBitmap != null) {
            Rect dstRect;
            if (qrBitmap.getWidth() > qrBitmap.getHeight()) {
                dstRect =
                        new Rect(156 - 1,
                                 1206 + (420 - qrBitmap.getHeight()) / 2,
                                 575,
                                 1206 + (420 + qrBitmap.getHeight()) / 2 );

            } else {
                dstRect =
                        new Rect(156 - 1 + (420 - qrBitmap.getWidth()) / 2,
                                 1206,
                                 575 - (420 - qrBitmap.getWidth()) / 2,
                                 1206 + (420 + qrBitmap.getHeight()) / 2 );
            }

            c.drawBitmap(qrBitmap, null, dstRect, bitmapPaint);
        }

        // setup qr code
        BitmapDrawable drawable = (BitmapDrawable) qrImageView.getDrawable();
        if (drawable != null) {
            Bitmap oldBitmap = drawable.getBitmap();

            Rect dstRect = new Rect(615,
                                    1206,
                                    1035,
                                    1626);
            c.drawBitmap(oldBitmap, null, dstRect, bitmapPaint);
        }

        // setup logo
        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.raw.ic_order_requiement_logo);
        Rect rect2 = new Rect(140,
                                 40,
                        182,
                                82);
        c.drawBitmap(logoBitmap, null, rect2, bitmapPaint);
        logoBitmap.recycle();

        return bitmap;
    }

    /**
     * Runs on the AsyncTask worker thread through generateQrCode and blocks on a synchronous
     * Retrofit call. Success needs an HTTP success, a body, and the body's own success flag. Every
     * other outcome clears orderRequirement and posts a toast.
     */
    private void loadOrderRequirement() {
        if (orderId != -1) {
            retrofit2.Call<BaseResponse<OrderRequirement>> call = ApiClient.INSTANCE.getOrderV2Api().getOrderRequirement(orderId);
            try {
                retrofit2.Response<BaseResponse<OrderRequirement>> response = call.execute();
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    orderRequirement = response.body().value;
                    // Starts the attachment fetch only after a successful load; its result arrives
                    // later and may come after the loading dialog has closed.
                    loadImageAttachment(orderRequirement.orderImageAttachment);

                } else {
                    orderRequirement = null;
                    Logger.common(LogFormatter.responseToString(response));
                    // called from a background thread, so the toast is posted to the UI thread
                    runOnUiThread(() -> Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                orderRequirement = null;
                Logger.common(LogFormatter.stackTraceToString(e));
                runOnUiThread(() -> Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show());
            }
        }
    }

    /**
     * Does nothing for an empty URL. The 420 resize option only hints the decode size; the exact
     * 420 scaling is done in the callback. CallerThreadExecutor runs the subscriber on whatever
     * thread delivers the result, so qrBitmap is assigned off the UI thread.
     */
    private void loadImageAttachment(String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(imageUrl))
                    .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(420, 420))
                    .build();

            com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource = com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().fetchDecodedImage(request, this);
            dataSource.subscribe(new com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(Bitmap bitmap) {
                    if (bitmap != null) {
                        // The ratio makes the longer side 420: an 840x600 image gets ratio 0.5 and
                        // becomes 420x300.
                        float ratio = bitmap.getWidth() > bitmap.getHeight() ? 420f / bitmap.getWidth() : 420f / bitmap.getHeight();

                        Matrix matrix = new Matrix();
                        matrix.postScale(ratio, ratio);

                        // The copy gives the activity its own bitmap, which stays usable after the
                        // data source is closed just below.
                        qrBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    }

                    // Closing releases the pipeline's reference to the decoded image once the copy
                    // exists.
                    dataSource.close();
                }

                @Override
                protected void onFailureImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource) {
                    if (dataSource != null) {
                        dataSource.close();
                    }
                }
            }, com.facebook.common.executors.CallerThreadExecutor.getInstance());
        }
    }
    
    /**
     * Static with a weak reference so a pending task does not keep a finished activity alive. The
     * call order is fixed: onPreExecute shows the dialog, doInBackground loads the requirement and
     * then encodes, and onPostExecute dismisses the dialog and shows the result.
     */
    private static class QrCodeLoadTask extends AsyncTask<String, Integer, Bitmap> {
        private WeakReference<OrderQRCodeActivity> activityRef;

        public QrCodeLoadTask(OrderQRCodeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            if (activityRef.get() != null) {
                activityRef.get().progressDialog.show();
            }
        }

        @Override
        protected Bitmap doInBackground(String[] params) {
            return generateQrCode(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showQrCode(result);
        }

        /**
         * The requirement request finishes before encoding starts, so once the dialog closes,
         * orderRequirement has been set or cleared.
         */
        protected Bitmap generateQrCode(String... params) {
            if (activityRef.get() != null) {
                activityRef.get().loadOrderRequirement();
            }

            // params[0] is the order link built in onCreate.
            String url = params[0];
            Bitmap qrCode = null;
            if (!TextUtils.isEmpty(url)) {
                qrCode = com.dlazaro66.qrcodereaderview.QrCodeUtils.createQrCodeBitmap(url);
            }

            return qrCode;
        }

        /**
         * Nothing happens if the activity is gone. A null result leaves the view empty, which also
         * drops the QR code from the printable page.
         */
        protected void showQrCode(Bitmap result) {
            if (activityRef.get() != null) {
                OrderQRCodeActivity activity = activityRef.get();
                activity.progressDialog.dismiss();

                if (result != null) {
                    activity.qrImageView.setImageBitmap(result);
                }
            }
        }
    }
}

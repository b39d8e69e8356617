/*
 * Shows a QR code for the current user's identifier and builds the image off the main thread.
 * onCreate starts a QRCodeTask with a fixed URI prefix plus the session uid. The task shows the
 * loading dialog first, builds the bitmap in the background, then dismisses the dialog and sets
 * the image. onDestroy cancels the task, dismisses the dialog and recycles any bitmap shown.
 */
package com.bralevex.app.profile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;

import com.bralevex.app.R;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import java.lang.ref.WeakReference;

public class MyQRCodeActivity extends BaseActivity {
    private ImageView qrCodeView;
    private LoadingDialog progressDialog;
    private QRCodeTask qrCodeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qrcode);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.creating_qrcode));

        qrCodeView = (ImageView) findViewById(R.id.my_qrcode);

        qrCodeTask = new QRCodeTask(this);
        qrCodeTask.execute("exampleapp://user/" + AccountSession.INSTANCE.getUid());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so showBitmap does not
        // touch the views after destroy.
        qrCodeTask.cancel(true);
        progressDialog.dismiss();
        // The drawable is null only when the task never delivered a bitmap.
        BitmapDrawable drawable = (BitmapDrawable) qrCodeView.getDrawable();
        if (drawable != null) {
            drawable.getBitmap().recycle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private static class QRCodeTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Held weakly so a running task does not keep a destroyed activity alive; each use checks
         * it for null first.
         */
        private WeakReference<MyQRCodeActivity> activityRef;

        public QRCodeTask(MyQRCodeActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            if (activityRef.get() != null) {
                activityRef.get().progressDialog.show();
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return generateBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        /**
         * Only the first argument is used; a null or empty string returns null, and showBitmap
         * then leaves the image unset.
         */
        protected Bitmap generateBitmap(String... data) {
            String text = data[0];
            if (!TextUtils.isEmpty(text)) {
                return com.dlazaro66.qrcodereaderview.QrCodeUtils.createQrCodeBitmap(text);
            }

            return null;
        }

        protected void showBitmap(Bitmap bitmap) {
            if (activityRef.get() != null) {
                MyQRCodeActivity activity = activityRef.get();
                // The dialog is dismissed even when no bitmap was produced.
                activity.progressDialog.dismiss();
                if (bitmap != null) {
                    activity.qrCodeView.setImageBitmap(bitmap);
                }
            }
        }
    }
}

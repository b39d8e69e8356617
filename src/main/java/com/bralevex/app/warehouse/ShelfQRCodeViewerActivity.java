/*
 * Reads a shelf URI from the launching intent and shows a QR code for it, with the label "S" plus
 * the shelf drawn beneath. A background task builds the image while a loading dialog is shown. The
 * save action writes the image as a JPEG under a folder built from the URI's warehouse, area and
 * rack. If write permission is missing, it asks first and saves from the permission callback once
 * granted. The finished bitmap lives in qrBitmap, which is shared by the task's completion, both
 * save paths and onDestroy, where it is recycled.
 */
package com.bralevex.app.warehouse;

import android.Manifest;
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
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.bralevex.app.R;
import com.bralevex.app.utils.StorageUtils;
import com.bralevex.app.webservice.warehouse.ShelfUri;
import com.bralevex.app.widget.LoadingDialog;
import com.bralevex.app.widget.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ShelfQRCodeViewerActivity extends BaseActivity
{
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 0;

	private static class QRCodeLoadTask extends AsyncTask<Object, Void, Bitmap>
	{
		/**
		 * Weak so a pending task does not keep a closed activity alive; each callback must check
		 * for null.
		 */
		private WeakReference<ShelfQRCodeViewerActivity> activityRef;

		public QRCodeLoadTask(ShelfQRCodeViewerActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			ShelfQRCodeViewerActivity activity = activityRef.get();
			// Only a live activity takes ownership of the bitmap; otherwise nothing else holds it,
			// so it is recycled here.
			if (null != activity && !activity.isFinishing() && !activity.isDestroyed())
			{
				activity.qrBitmap = bitmap;
				activity.qrImageView.setImageBitmap(bitmap);
				// Closes the dialog that onPreExecute opened.
				activity.loadingDialog.dismiss();
			}
			else
			{
				if (null != bitmap)
				{
					bitmap.recycle();
				}
			}
		}

		@Override
		protected void onPreExecute()
		{
			ShelfQRCodeViewerActivity activity = activityRef.get();
			if (null != activity)
			{
				activity.loadingDialog.show();
			}
		}

		@Override
		protected Bitmap doInBackground(Object... params)
		{
			// params[0] must be the String shelf URI passed to execute in onCreate.
			String shelfUri = (String) params[0];
			ShelfUri uri = new ShelfUri(shelfUri);
			// "S" + shelf is also the file name stem used by saveBitmap. composeLabeledQrCode
			// recycles the bitmap from createQrCodeBitmap, so it is not used after this call.
			return composeLabeledQrCode(com.dlazaro66.qrcodereaderview.QrCodeUtils.createQrCodeBitmap(shelfUri, 800), "S" + uri.getShelf());
		}

		// Draws the QR code on a white square canvas with the label centered below it.
		private Bitmap composeLabeledQrCode(Bitmap srcImg, String text)
		{
			int imageSize = srcImg.getWidth();
			int margin = 30;
			// Adds 150 px: a 30 px top margin plus a text band below. For an 800 px source, the
			// canvas is 950 square and the QR occupies x 75 to 875, y 30 to 830.
			int bitmapSize = imageSize + 150;
			// RGB_565 has no alpha, so the white fill gives the label an opaque background.
			Bitmap dstImg = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(dstImg);
			canvas.setDensity(108);
			canvas.drawColor(Color.WHITE);

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			Rect imageRect = new Rect();
			imageRect.left = (bitmapSize - imageSize) / 2;
			imageRect.top = margin;
			imageRect.right = (bitmapSize + imageSize) / 2;
			imageRect.bottom = imageRect.top + imageSize;
			canvas.drawBitmap(srcImg, null, imageRect, paint);

			TextPaint textPaint = new TextPaint();
			textPaint.setAntiAlias(true);
			textPaint.setColor(Color.BLACK);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(7 * 6);

			Paint.FontMetrics fm = textPaint.getFontMetrics();

			// The text band runs from the QR bottom to the canvas bottom, e.g. y 830 to 950,
			// centre 475, 890. The baseline offset moves the glyph box so its midpoint, not its
			// baseline, sits on that centre.
			RectF textRect = new RectF(0, imageRect.bottom, bitmapSize, bitmapSize);
			// Here we have to adjust the text position.
			float baseline = textRect.centerY() + ((fm.bottom - fm.top) / 2.0f - fm.bottom);
			canvas.drawText(text, textRect.centerX(), baseline, textPaint);

			// The source is recycled here, so the caller must not touch it afterwards.
			srcImg.recycle();

			return dstImg;
		}
	}

	/**
	 * Null until the task delivers; both save paths skip saving while it is null.
	 */
	private Bitmap qrBitmap;
	private ImageView qrImageView;
	private String shelfUri;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_qrcode_viewer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		shelfUri = intent.getStringExtra("shelf_uri");
		loadingDialog = LoadingDialog.create(this);
		loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
		qrImageView = (ImageView) findViewById(R.id.image);

		// With a missing or empty extra, no task runs, the image stays blank and saving does
		// nothing.
		if (!TextUtils.isEmpty(shelfUri))
		{
			new QRCodeLoadTask(this).execute(shelfUri);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_save, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The view is cleared before recycling so it never draws a recycled bitmap.
		if (null != qrBitmap)
		{
			qrImageView.setImageBitmap(null);
			qrBitmap.recycle();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_save:
				// Without the permission, only the request is made; the save then happens in
				// onRequestPermissionsResult.
				if (PackageManager.PERMISSION_GRANTED !=
						ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					ActivityCompat.requestPermissions(
							this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
				}
				else
				{
					if (!TextUtils.isEmpty(shelfUri) && qrBitmap != null)
					{
						saveBitmap(shelfUri, qrBitmap);
					}
				}
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if (REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION == requestCode)
		{
			// An empty result array, as when the request is cancelled, is treated as a denial.
			if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0])
			{
				if (!TextUtils.isEmpty(shelfUri) && qrBitmap != null)
				{
					saveBitmap(shelfUri, qrBitmap);
				}
			}
			else
			{
				Toast.makeText(this, R.string.warehouse_no_external_storage_permission, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void saveBitmap(String shelfUri, Bitmap bitmap)
	{
		ShelfUri uri = new ShelfUri(shelfUri);

		// For example, rootDir/warehouse/area/rack. The mkdirs result is ignored, so a failure
		// surfaces as FileNotFoundException below.
		File file = new File(StorageUtils.rootDir + File.separator +
				uri.getWarehouse() + File.separator +
				uri.getArea() + File.separator +
				uri.getRack() + File.separator);
		if (!file.exists())
		{
			file.mkdirs();
		}

		// The name depends only on the shelf, so saving the same shelf again overwrites the
		// earlier file.
		file = new File(file, "S" + uri.getShelf() + ".jpg");
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			// Registers the new JPEG with the media index so gallery apps can list it.
			MediaScannerConnection.scanFile(
					ShelfQRCodeViewerActivity.this,
					new String[]{file.getAbsolutePath()},
					new String[]{"image/jpeg"},
					null);
			Toast.makeText(ShelfQRCodeViewerActivity.this, file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
		}
		catch (FileNotFoundException e)
		{
			// Only a failure to open the file is caught; its message is shown to the user.
			e.printStackTrace();
			Toast.makeText(ShelfQRCodeViewerActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
		finally
		{
			// Closed in finally so the stream is released whether or not writing succeeded.
			if (null != fos)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}

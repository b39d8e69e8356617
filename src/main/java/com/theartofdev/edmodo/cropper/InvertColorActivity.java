/*
 * Crop-flow screen that shows an image under a GPU filter and returns the filtered result.
 * onCreate reads the source URI from the launching intent and starts LoadTask, which decodes a
 * display-sized, rotation-corrected bitmap off the main thread and gives it to the GPUImageView
 * with a FilterGroup. Choosing the done menu item starts SaveTask, which renders the filtered
 * bitmap to a JPEG in the external cache and finishes with its URI, or shows a toast if that
 * fails. Both tasks hold weak references so a destroyed activity is not kept alive.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import com.theartofdev.edmodo.cropper.filter.FilterGroup;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class InvertColorActivity extends android.support.v7.app.AppCompatActivity {

  private GPUImageView imageView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.invert_color_activity);

    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    setTitle(R.string.crop_image_menu_invert_color);

    Uri imageUri = getIntent().getParcelableExtra("original_image_uri");
    imageView = (GPUImageView) findViewById(R.id.gpu_image_view);

    // Without a URI nothing is loaded and the view stays empty.
    if (imageUri != null) {
      new LoadTask(this, imageView).execute(imageUri);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.invert_color_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up navigation finishes without calling setResult, so the caller receives the default
    // canceled result.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else if (item.getItemId() == R.id.invert_color_menu_done) {
      applyInvert();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // The base context is wrapped before the activity's resources are created, so those resources
    // use the language set through CropImage.language.
    if (!TextUtils.isEmpty(CropImage.language)) {
      super.attachBaseContext(LocaleHelper.wrap(newBase, CropImage.language));
    } else {
      super.attachBaseContext(newBase);
    }
  }

  private void applyInvert() {
    new SaveTask(this).execute(imageView);
  }

  private static class LoadTask extends AsyncTask<Uri, Void, Bitmap> {

    /**
     * Weak references let the activity and view be collected if the screen closes before decoding
     * finishes; each use checks for null.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<GPUImageView> viewRef;
    private int targetWidth;
    private int targetHeight;

    public LoadTask(Context context, GPUImageView imageView) {
      contextRef = new WeakReference<>(context);
      viewRef = new WeakReference<>(imageView);

      // On dense screens the target size is the screen size in density-independent units. For
      // example, with density 2 and 1080x1920 pixels the multiplier is 0.5, giving 540x960. At
      // density 1 or below the full pixel size is used.
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      double multiplier = metrics.density > 1 ? 1 / metrics.density : 1f;
      targetWidth = (int) (metrics.widthPixels * multiplier);
      targetHeight = (int) (metrics.heightPixels * multiplier);
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
      Uri imageUri = params[0];
      Context context = contextRef.get();
      if (imageUri != null && context != null) {
        BitmapUtils.RotateBitmapResult decodeResult =
            BitmapUtils.rotateBitmapByExif(BitmapUtils.decodeSampledBitmap(context, imageUri, targetWidth, targetHeight).bitmap, context, imageUri);

        Matrix matrix = new Matrix();
        // Applies the degrees found by the EXIF step; passing true to createBitmap filters the
        // rotated result for smoothness.
        matrix.postRotate(decodeResult.degrees);
        Bitmap rotatedBitmap = Bitmap.createBitmap(decodeResult.bitmap, 0, 0, decodeResult.bitmap.getWidth(), decodeResult.bitmap.getHeight(), matrix, true);

        // createBitmap can return the source itself when nothing changes, so the source is
        // recycled only when a new bitmap was made.
        if (rotatedBitmap != decodeResult.bitmap) {
          decodeResult.bitmap.recycle();
        }

        return rotatedBitmap;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      showImage(result);
    }

    private void showImage(Bitmap bitmap) {
      GPUImageView imageView = viewRef.get();
      // A null bitmap, from a failed or abandoned decode, is ignored.
      if (imageView != null && bitmap != null) {
        imageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        imageView.setImage(bitmap);
        imageView.setFilter(new FilterGroup());
      }
    }
  }

  private static class SaveTask extends AsyncTask<GPUImageView, Void, Uri> {

    private WeakReference<InvertColorActivity> activityRef;

    public SaveTask(InvertColorActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Uri doInBackground(GPUImageView... params) {
      InvertColorActivity activity = activityRef.get();
      GPUImageView imageView = params[0];
      if (activity == null || imageView == null) {
        return null;
      } else {
        Bitmap resultBitmap = imageView.getGPUImage().getBitmapWithFilterApplied();
        // Every save uses one fixed file name, and the previous output is deleted first.
        File resultBitmapFile = new File(activity.getExternalCacheDir(), "invert_color.jpg");
        if (resultBitmapFile.exists()) {
          resultBitmapFile.delete();
        }
        OutputStream os = null;
        try {
          os = new FileOutputStream(resultBitmapFile);
          // The JPEG is written through the open stream at quality 80.
          resultBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
          // Before Android N a file URI is returned. From N on, file URIs exposed to other apps
          // are rejected, so a FileProvider URI is used with the package name plus
          // ".file_provider" as its authority.
          if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(resultBitmapFile);
          } else {
            return FileProvider.getUriForFile(activity, activity.getApplicationContext()
                .getPackageName() + ".file_provider", resultBitmapFile);
          }
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } finally {
          if (os != null) {
            try {
              os.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          resultBitmap.recycle();
        }
        // Reached only after FileNotFoundException; the null result makes deliverResult show the
        // failure toast.
        return null;
      }
    }

    @Override
    protected void onPostExecute(Uri result) {
      deliverResult(result);
    }

    private void deliverResult(Uri uri) {
      InvertColorActivity activity = activityRef.get();
      if (activity != null) {
        // RESULT_OK with the "processed_image_uri" extra tells the caller where the filtered JPEG
        // is.
        if (uri != null) {
          Intent intent = new Intent();
          intent.putExtra("processed_image_uri", uri);
          activity.setResult(Activity.RESULT_OK, intent);
          activity.finish();
        } else {
          Toast.makeText(activity, R.string.invert_color_failed, Toast.LENGTH_SHORT)
              .show();
        }
      }
    }
  }
}

/*
 * Previews an image whose location arrives as the EXTRA_STREAM string extra, then uploads it
 * through the search API with an optional code from the feed_code field. upload does nothing when
 * no path was supplied. A loading dialog covers the request. On failure the dialog is dismissed, a
 * toast is shown and the response or stack trace is logged. On success the screen closes.
 */
package com.bralevex.app.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.bralevex.app.R;
import com.bralevex.app.log.Logger;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImageUploadActivity extends BaseActivity {

  private String imagePath;
  private LoadingDialog loadingDialog;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image_upload);
    initViews();
  }

  private void initViews() {
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    imagePath = getIntent().getStringExtra(Intent.EXTRA_STREAM);
    SimpleDraweeView imageView = (SimpleDraweeView)findViewById(R.id.image);
    if (imagePath != null) {
      imageView.setImageURI(imagePath);
    }

    loadingDialog = LoadingDialog.createLoadingDialog(this);
    loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public void upload(View view) {
    if (imagePath != null) {
      loadingDialog.show();
      String code = ((MaterialEditText)findViewById(R.id.feed_code)).getText().toString();
      // strip the "file://" scheme to get a plain file path
      String imageUrl = this.imagePath.substring("file://".length());
      // An empty code is sent as null rather than as an empty string, and the file part is
      // labelled image/jpeg.
      ApiClient.INSTANCE.getSearchApi()
          .uploadImage(TextUtils.isEmpty(code)?null:code,
              ImageUtils.createUploadPart(imageUrl, "image/jpeg"))
          .enqueue(new Callback<BaseResponse>() {
        @Override public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
          loadingDialog.dismiss();
          // Success needs an HTTP success status, a non-null body and the body's own success flag;
          // if any is missing, a failure toast is shown and the raw response is logged.
          if (!response.isSuccessful() || response.body() == null || !response.body().isSuccessful()) {
            Toast.makeText(ImageUploadActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT)
                .show();
            Logger.common(LogFormatter.responseToString(response));
            return;
          }
          Toast.makeText(ImageUploadActivity.this, R.string.upload_succeeded, Toast.LENGTH_SHORT)
              .show();
          finish();
        }

        // Reached when no HTTP response was obtained or it could not be processed; the stack trace
        // is logged instead of a response.
        @Override public void onFailure(Call<BaseResponse> call, Throwable t) {
          loadingDialog.dismiss();
          Toast.makeText(ImageUploadActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT)
              .show();
          Logger.common(LogFormatter.stackTraceToString(t));
        }
      });
    }
  }
}

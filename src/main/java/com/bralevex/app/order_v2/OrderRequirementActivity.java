/*
 * Shows a form for an order's production requirements (size, composition, count, dyeing,
 * packaging, remarks and an optional photo), either editable or read-only depending on the intent
 * extras. A record passed in from the history screen fills the form as given; otherwise the
 * current record is fetched from the server, after any feed defaults have been filled in. A photo
 * picked from the gallery or taken with the camera sets photoPath. Completing the form first
 * uploads that photo and then submits the fields with the returned URL; with no new photo, it
 * submits the fields with the existing attachmentUrl. One loading dialog is shared by the upload
 * and the submit, so it stays up across both calls.
 */
package com.bralevex.app.order_v2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.utils.UriPathUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.webservice.order_v2.OrderRequirement;
import com.bralevex.app.webservice.order_v2.UploadAttachmentValue;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class OrderRequirementActivity extends BaseActivity {
    private long orderId;
    private Feed feed;
    /**
     * Decides both whether the inputs and photo button are enabled in initViews() and whether the
     * complete action is added in onCreateOptionsMenu().
     */
    private boolean editable;
    /**
     * Non-null only when a past record is passed in; it then fills the form, hides the history
     * link and stops the server load in onCreate().
     */
    private OrderRequirement orderRequirement;

    /**
     * Shared by loadRequirement(), uploadPhoto() and submit(); each network callback path
     * dismisses it, except when the upload succeeds and hands over to submit().
     */
    private LoadingDialog progressDialog;

    private EditText sizeInput;
    private EditText ingredientInput;
    private EditText countInput;
    private EditText colorInput;
    private EditText packagingInput;
    private EditText remarksInput;
    private SimpleDraweeView photoView;

    /**
     * Target the camera writes to. It is saved in onSaveInstanceState() so onActivityResult() can
     * still find the file if the activity is recreated while the camera is open.
     */
    private Uri photoUri;
    /**
     * Local file of a newly chosen photo; a non-empty value makes the complete action upload
     * before submitting.
     */
    private String photoPath;
    /**
     * Server URL of the attachment already stored, sent unchanged when no new photo is chosen and
     * replaced by the upload result otherwise.
     */
    private String attachmentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only photoUri is restored; a chosen photoPath and the typed text are not part of this
        // saved state.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }

        setContentView(R.layout.activity_order_requirement);
        // A missing "order_id" gives -1, so submit() and loadRequirement() do nothing. A
        // missing "editable" extra opens the screen read-only.
        orderId = getIntent().getLongExtra("order_id", -1);
        feed = getIntent().getParcelableExtra("feed");
        editable = getIntent().getBooleanExtra("editable", false);
        orderRequirement = getIntent().getParcelableExtra("order_requirement");

        // Must run before loadRequirement(), which shows progressDialog and writes into the
        // input fields that are bound here.
        initViews();


        // A record handed over by the history screen is shown as given, with no server call.
        if (orderRequirement == null) {
            loadRequirement();
        }
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));

        sizeInput = (EditText) findViewById(R.id.feed_size);
        ingredientInput = (EditText) findViewById(R.id.feed_ingredient);
        countInput = (EditText) findViewById(R.id.feed_count);
        colorInput = (EditText) findViewById(R.id.color_requirement);
        packagingInput = (EditText) findViewById(R.id.packaging_method);
        remarksInput = (EditText) findViewById(R.id.remarks);
        photoView = (SimpleDraweeView) findViewById(R.id.photo);

        // Read-only mode disables every input and the upload button, and recolours the attachment
        // label to match the disabled inputs' text colour.
        if (!editable) {
            sizeInput.setEnabled(false);
            ingredientInput.setEnabled(false);
            countInput.setEnabled(false);
            colorInput.setEnabled(false);
            packagingInput.setEnabled(false);
            remarksInput.setEnabled(false);
            findViewById(R.id.upload_photo).setEnabled(false);
            ((TextView) findViewById(R.id.image_attachment_text)).setTextColor(remarksInput.getCurrentTextColor());
        } else {
            // Delayed by 200 ms rather than called directly, so the keyboard is requested after
            // onCreate has returned and the layout is on screen.
            sizeInput.postDelayed(this::showKeyboard, 200);
        }

        // Feed values are only defaults: a passed record overwrites them just below, and
        // loadRequirement() overwrites each one for which the server returns a non-empty value.
        if (feed != null) {
            sizeInput.setText(feed.size);
            ingredientInput.setText(feed.composition);
        }

        if (orderRequirement != null) {
            // submitTime is formatted as epoch milliseconds in the device time zone, e.g. 0 shows
            // as 1970-01-01 00:00:00 on a UTC device.
            setTitle(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(orderRequirement.submitTime));
            // The history link is hidden because the screen already shows one historical record.
            findViewById(R.id.order_requirement_history).setVisibility(View.GONE);
            sizeInput.setText(orderRequirement.orderSize);
            ingredientInput.setText(orderRequirement.orderComposition);
            countInput.setText(orderRequirement.orderNumber);
            colorInput.setText(orderRequirement.orderDyeing);
            packagingInput.setText(orderRequirement.orderPackage);
            remarksInput.setText(orderRequirement.orderRemark);
            // Copied even when empty, so completing the form resubmits exactly the attachment the
            // record had.
            attachmentUrl = orderRequirement.orderImageAttachment;
            if (!TextUtils.isEmpty(orderRequirement.orderImageAttachment)) {
                photoView.setVisibility(View.VISIBLE);
                photoView.setImageURI(orderRequirement.orderImageAttachment);
            }
        }
    }

    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 requests the keyboard with no extra show options.
        inputMethodManager.showSoftInput(sizeInput, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", photoUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only editable screens get the complete action; read-only screens fall back to the base
        // menu.
        if (editable) {
            getMenuInflater().inflate(R.menu.menu_complete, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_complete:
                // A newly chosen photo takes priority: uploadPhoto() sends it and then calls
                // submit() with the returned URL. Without one, the current attachmentUrl, which
                // may be null, is submitted and submit() shows the dialog itself.
                if (!TextUtils.isEmpty(photoPath)) {
                    uploadPhoto();
                } else {
                    submit(attachmentUrl, true);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 0 comes from takePhoto(), which asks for the camera permission at index
            // 0 and storage at index 1. A result array with fewer than two entries, as when the
            // request is interrupted, is ignored.
            case 0:
                if (grantResults.length < 2) {
                    break;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // Repeats the capture step of takePhoto() once both permissions are
                        // granted; a denial of either permission shows a message naming it.
                        AppDirectories.INSTANCE.ensureDirectories();
                        photoUri = ImageUtils.captureImage(this, 0);
                    } else {
                        Toast.makeText(this, R.string.external_storage_permission_not_granted, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.camera_permission_not_granted, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0: camera capture, 100: image picker
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // For the camera, the path comes from the last segment of the capture URI,
                    // resolved through ImageUtils.scanMediaFile().
                    photoPath = ImageUtils.scanMediaFile(this, photoUri.getLastPathSegment());
                    break;
                case 100:
                    // Only the first picked image is used.
                    ArrayList<com.nguyenhoanglam.imagepicker.model.Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
                    photoPath = images.get(0).getPath();
                    break;
            }
            // If no path was obtained, the preview is left as it was.
            if (!TextUtils.isEmpty(photoPath)) {
                photoView.setVisibility(View.VISIBLE);
                photoView.setImageURI(Uri.fromFile(new File(photoPath)));
            }
        } else {
            // Only a cancelled camera capture is cleaned up: the file named after photoUri's last
            // segment in the photo directory is deleted. A cancelled picker leaves nothing to
            // remove.
            if (requestCode == 0) {
                File photoFile = new File(AppDirectories.photoDir, photoUri.getLastPathSegment());
                if (photoFile.exists()) {
                    photoFile.delete();
                }
            }
        }
    }

    /**
     * Item order here must match the indices handled in onPhotoSourceSelected(): 0 is the gallery, 1 is the
     * camera.
     */
    public void choosePhotoSource(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_photo_source)
                .setItems(new String[]{
                        getString(R.string.more_input_photo),
                        getString(R.string.more_input_camera)
                }, this::onPhotoSourceSelected)
                .show();
    }

    /**
     * which is the clicked item index from choosePhotoSource()'s list.
     */
    private void onPhotoSourceSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                ImageUtils.openImagePicker(this);
                break;
            case 1:
                takePhoto();
                break;
        }
    }

    public void showHistory(View view) {
        // The history screen loads nothing unless this id is positive.
        Intent intent = new Intent(this, OrderRequirementHistoryActivity.class);
        intent.putExtra("order_id", orderId);
        startActivity(intent);
    }

    /**
     * Builds a new record from the inputs. An empty field is left unset instead of being sent as
     * an empty string, and attachmentUrl is sent as passed, possibly null. showProgress is false
     * when called from uploadPhoto(), because the dialog is already showing.
     */
    private void submit(String attachmentUrl, boolean showProgress) {
        // With no positive orderId, nothing is sent and no message is shown.
        if (orderId > 0) {
            OrderRequirement orderRequirement = new OrderRequirement();
            orderRequirement.orderId = orderId;

            String feedSize = sizeInput.getText().toString();
            if (!TextUtils.isEmpty(feedSize)) {
                orderRequirement.orderSize = feedSize;
            }

            String feedIngredient = ingredientInput.getText().toString();
            if (!TextUtils.isEmpty(feedIngredient)) {
                orderRequirement.orderComposition = feedIngredient;
            }

            String feedCount = countInput.getText().toString();
            if (!TextUtils.isEmpty(feedCount)) {
                orderRequirement.orderNumber = feedCount;
            }

            String color = colorInput.getText().toString();
            if (!TextUtils.isEmpty(color)) {
                orderRequirement.orderDyeing = color;
            }

            String packagingMethod = packagingInput.getText().toString();
            if (!TextUtils.isEmpty(packagingMethod)) {
                orderRequirement.orderPackage = packagingMethod;
            }

            String remarks = remarksInput.getText().toString();
            if (!TextUtils.isEmpty(remarks)) {
                orderRequirement.orderRemark = remarks;
            }

            orderRequirement.orderImageAttachment = attachmentUrl;

            if (showProgress) {
                progressDialog.show();
            }
            ApiClient.INSTANCE.getOrderV2Api().submitOrderRequirement(orderRequirement).enqueue(new retrofit2.Callback<BaseResponse>() {
                @Override
                public void onResponse(retrofit2.Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
                    progressDialog.dismiss();
                    // Success needs an HTTP success code, a non-null body and the body's own
                    // success flag. Any other case logs the response and leaves the screen open
                    // with the inputs unchanged.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                        Toast.makeText(OrderRequirementActivity.this, R.string.submit_order_requirement_succeeded, Toast.LENGTH_SHORT).show();
                        // Closing on success returns to the previous screen.
                        finish();
                    } else {
                        Logger.common(LogFormatter.responseToString(response));
                        Toast.makeText(OrderRequirementActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                    progressDialog.dismiss();
                    Logger.common(LogFormatter.stackTraceToString(t));
                    Toast.makeText(OrderRequirementActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Fetches the current record for orderId and fills in only the fields the server returns
     * non-empty, so feed defaults survive wherever the server has no value.
     */
    private void loadRequirement() {
        if (orderId > 0) {
            progressDialog.show();
            ApiClient.INSTANCE.getOrderV2Api().getOrderRequirement(orderId).enqueue(new retrofit2.Callback<BaseResponse<OrderRequirement>>() {
                @Override
                public void onResponse(retrofit2.Call<BaseResponse<OrderRequirement>> call, retrofit2.Response<BaseResponse<OrderRequirement>> response) {
                    progressDialog.dismiss();
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                        OrderRequirement orderRequirement = response.body().value;
                        if (!TextUtils.isEmpty(orderRequirement.orderSize)) {
                            sizeInput.setText(orderRequirement.orderSize);
                        }
                        if (!TextUtils.isEmpty(orderRequirement.orderComposition)) {
                            ingredientInput.setText(orderRequirement.orderComposition);
                        }
                        if (!TextUtils.isEmpty(orderRequirement.orderNumber)) {
                            countInput.setText(orderRequirement.orderNumber);
                        }
                        if (!TextUtils.isEmpty(orderRequirement.orderDyeing)) {
                            colorInput.setText(orderRequirement.orderDyeing);
                        }
                        if (!TextUtils.isEmpty(orderRequirement.orderPackage)) {
                            packagingInput.setText(orderRequirement.orderPackage);
                        }
                        if (!TextUtils.isEmpty(orderRequirement.orderRemark)) {
                            remarksInput.setText(orderRequirement.orderRemark);
                        }
                        if (!TextUtils.isEmpty(orderRequirement.orderImageAttachment)) {
                            // attachmentUrl changes only when the server has an attachment;
                            // otherwise it stays null from the start.
                            attachmentUrl = orderRequirement.orderImageAttachment;
                            photoView.setVisibility(View.VISIBLE);
                            photoView.setImageURI(orderRequirement.orderImageAttachment);
                        }
                    } else {
                        Logger.common(LogFormatter.responseToString(response));
                        Toast.makeText(OrderRequirementActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<BaseResponse<OrderRequirement>> call, Throwable t) {
                    progressDialog.dismiss();
                    Logger.common(LogFormatter.stackTraceToString(t));
                    Toast.makeText(OrderRequirementActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Both permissions must already be granted to capture directly. If either is missing, both are
     * requested with code 0, and onRequestPermissionsResult() does the capture once both are
     * granted.
     */
    private void takePhoto() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            AppDirectories.INSTANCE.ensureDirectories();
            // Request code 0 routes the result to the camera case of onActivityResult().
            photoUri = ImageUtils.captureImage(this, 0);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * Sends photoPath as a JPEG multipart part. On success it stores the returned URL and chains
     * into submit() without showing the dialog again. On failure it dismisses the dialog and stops
     * there, so nothing is submitted.
     */
    private void uploadPhoto() {
        progressDialog.show();
        ApiClient.INSTANCE.getOrderV2Api().uploadAttachment(UriPathUtils.createFilePart(photoPath, "image/jpeg"))
                .enqueue(new retrofit2.Callback<BaseResponse<UploadAttachmentValue>>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse<UploadAttachmentValue>> call, retrofit2.Response<BaseResponse<UploadAttachmentValue>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    // Stored in the field as well as passed on, so the screen's state matches what
                    // was just submitted.
                    attachmentUrl = response.body().value.url;
                    submit(attachmentUrl, false);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(OrderRequirementActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse<UploadAttachmentValue>> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(OrderRequirementActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }
}

package com.bralevex.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MultipartBody;

/**
 * Camera capture, picking, cropping, loading and uploading of images. Request codes: capture as
 * given by the caller, picker 100 (result extra "ImagePickerImages"), crop 203.
 */
public class ImageUtils {

    /**
     * Starts the camera for a photo written to a new file in {@link AppDirectories#imageDir} and
     * returns the file's Uri; its last path segment is the file name.
     */
    public static Uri captureImage(Activity activity, int requestCode) {
        String fileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        File file = new File(AppDirectories.imageDir, fileName);
        Uri uri = getFileUri(activity, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        return uri;
    }

    /**
     * Hands the named file of {@link AppDirectories#imageDir} to the media scanner and returns its
     * absolute path.
     */
    public static String scanMediaFile(Context context, String fileName) {
        String path = new File(AppDirectories.imageDir, fileName).getAbsolutePath();
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
        return path;
    }

    /**
     * Crops the image freely; the result comes back with request code 203.
     */
    public static void cropImage(Activity activity, Uri uri) {
        CropImage.activity(uri).start(activity);
    }

    /**
     * Crops the image to a square; the result comes back with request code 203.
     */
    public static void cropSquareImage(Activity activity, Uri uri) {
        CropImage.activity(uri).setAspectRatio(1, 1).start(activity);
    }

    /**
     * Picks one image; the result comes back with request code 100.
     */
    public static void openImagePicker(Activity activity) {
        ImagePicker.with(activity).setMultipleMode(false).setRequestCode(100).start();
    }

    /**
     * Picks several images; the result comes back with request code 100.
     */
    public static void openMultiImagePicker(Activity activity) {
        ImagePicker.with(activity).setMultipleMode(true).setRequestCode(100).start();
    }

    /**
     * A Uri other apps can open: from API 24 on a content Uri of the app's FileProvider
     * (authority package name + ".file_provider"), before that a file Uri.
     */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".file_provider", file);
        }
        return Uri.fromFile(file);
    }

    public static void loadImage(SimpleDraweeView view, String url) {
        view.setImageURI(url);
    }

    /**
     * A multipart form body with the file at path as its one part, named "file".
     */
    public static MultipartBody createUploadPart(String path, String mimeType) {
        File file = new File(path);
        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), FileUtils.createFileBody(path, mimeType))
                .build();
    }
}

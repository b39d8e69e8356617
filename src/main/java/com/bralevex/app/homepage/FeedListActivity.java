/*
 * Hosts a feed list fragment under a toolbar that carries a custom search bar and a blurred
 * background, and runs the photo-to-image-search flow. The camera icon opens a chooser: take a
 * photo (after camera and storage permissions are granted), pick one from the gallery, or open the
 * image search history. Camera and gallery results both arrive in onActivityResult and are sent to
 * a crop step, and the crop result starts ImageSearchActivity. photoUri and imagePath carry the
 * original image between these callbacks and are saved in instance state so they survive
 * recreation while another activity is in front.
 */
package com.bralevex.app.homepage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.nguyenhoanglam.imagepicker.model.Image;
import com.theartofdev.edmodo.cropper.CropImage;
import com.bralevex.app.R;
import com.bralevex.app.search.ImageSearchActivity;
import com.bralevex.app.search.ImageSearchHistoryActivity;
import com.bralevex.app.search.TextSearchActivity;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.utils.BlurHelper;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.widget.BaseActivity;

import eightbitlab.com.blurview.BlurView;

import java.io.File;
import java.util.ArrayList;

public class FeedListActivity extends BaseActivity {

    /**
     * File path of the original image, taken from the media scan after a camera shot or from the
     * gallery pick, and passed to the search with the cropped image.
     */
    private String imagePath;
    /**
     * Uri of the original image; it is set when the capture starts and read back when the camera
     * or cropper result arrives.
     */
    private Uri photoUri;
    /**
     * Read from the crop result's "search_filters" extra just before it is forwarded to the search
     * screen.
     */
    private Bundle searchFilters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity can be recreated while the camera or cropper is in front; without this
        // restore, photoUri would be null when the result arrives.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
            imagePath = savedInstanceState.getString("photo_path");
        }
        setContentView(R.layout.activity_feed_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The same inset is used on both sides so the custom search bar sits evenly inside the
        // toolbar.
        int padding = getResources().getDimensionPixelSize(R.dimen.search_bar_content_inset);
        toolbar.setContentInsetsAbsolute(padding, padding);
        setSupportActionBar(toolbar);
        getSupportActionBar().setCustomView(R.layout.layout_search_bar_with_back);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        BlurHelper.applyBlur(this, (BlurView) findViewById(R.id.blurView));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FeedListFragment feedListFragment = new FeedListFragment();
        // The fragment gets this activity's intent extras unchanged as its arguments.
        feedListFragment.setArguments(getIntent().getExtras());
        transaction.add(R.id.fragment_container, feedListFragment);
        transaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", photoUri);
        outState.putString("photo_path", imagePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // photo taken with the camera
                case 0:
                    // The camera wrote to photoUri; its last path segment is handed to
                    // scanMediaFile, whose returned path becomes imagePath, and the same uri then
                    // goes to the cropper.
                    imagePath = ImageUtils.scanMediaFile(this, photoUri.getLastPathSegment());
                    ImageUtils.cropImage(this, photoUri);
                    break;
                // photo picked from the gallery
                case 100:
                    // Only the first selected image is used; its path is turned into a file Uri so
                    // the cropper gets the same kind of input as for a camera shot.
                    ArrayList<Image> select = data.getParcelableArrayListExtra("ImagePickerImages");
                    imagePath = select.get(0).getPath();
                    photoUri = ImageUtils.getFileUri(this, new File(imagePath));
                    ImageUtils.cropImage(this, photoUri);
                    break;
                // cropped image is ready
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    searchFilters = data.getBundleExtra("search_filters");
                    // The cropped uri goes with the original uri and path held in the fields, so
                    // the search screen gets both versions of the image.
                    startImageSearch(result.getUri(),photoUri, imagePath, searchFilters);
                    break;
            }
        } else {
            // A cancelled or failed camera capture deletes the file of that name in photoDir, so
            // no unused capture file is left there.
            if (requestCode == 0) {
                File file = new File(AppDirectories.photoDir, photoUri.getLastPathSegment());
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 0 matches the request in takePhoto, whose array puts camera at index 0 and storage
        // at index 1; fewer than two results, as from an interrupted request, are ignored.
        if (requestCode == 0 && grantResults.length >= 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    AppDirectories.INSTANCE.ensureDirectories();
                    photoUri = ImageUtils.captureImage(this, 0);
                } else {
                    Toast.makeText(this, R.string.external_storage_permission_not_granted, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.camera_permission_not_granted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onBackClicked(View view) {
        finish();
    }

    public void searchByText(View view) {
        startActivity(new Intent(this, TextSearchActivity.class));
    }

    public void onCameraIconClicked(View view) {
        choosePhotoSource();
    }

    /**
     * Item indices follow the order of R.array.photo_source: 0 camera, 1 gallery, 2 search
     * history; any other index does nothing.
     */
    private void choosePhotoSource() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_photo_source)
                .setItems(R.array.photo_source, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            takePhoto();
                            break;
                        case 1:
                            ImageUtils.openImagePicker(this);
                            break;
                        case 2:
                            startActivity(new Intent(this, ImageSearchHistoryActivity.class));
                            break;
                        default:
                            break;
                    }
                }).show();
    }

    private void takePhoto() {
        // Both permissions are needed; if either is missing, both are requested together with code
        // 0 and the flow continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            AppDirectories.INSTANCE.ensureDirectories();
            // The returned uri is kept so onActivityResult case 0 knows where the photo was
            // written.
            photoUri = ImageUtils.captureImage(this, 0);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * These extra keys are what ImageSearchActivity is given: the cropped image to search with,
     * plus the original image's uri, path and filters.
     */
    private void startImageSearch(Uri searchUri, Uri originalUri, String path, Bundle filters) {
        Intent intent = new Intent(this, ImageSearchActivity.class);
        intent.putExtra("search_image_uri", searchUri);
        intent.putExtra("original_image_uri", originalUri);
        intent.putExtra("original_image_path", path);
        intent.putExtra("filters", filters);
        startActivity(intent);
    }

}

/*
 * Takes one photo through a camera preview, saves it as a JPEG to a path given in the launching
 * intent, and returns the outcome along with optional search filters. The camera permission must
 * already be granted, or the activity finishes at once as cancelled. A shutter tap makes
 * CameraView call onPictureTaken, which hands the bytes to SavePhotoTask. That task decodes and
 * re-encodes the photo off the main thread, then sets the result and finishes. The filter panel
 * keeps a committed snapshot of tag selections in selectedTagsMap: confirm saves it, dismissing
 * the panel restores it, and reset clears it.
 */
package com.bralevex.app.widget;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.cameraview.CameraView;
import com.bralevex.app.R;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CameraActivity extends AppCompatActivity {
    private CameraView cameraView;
    private ImageView photoButton;
    private LoadingDialog progressDialog;

    /**
     * Comes from the "output_path" extra and may be null, in which case SavePhotoTask reports
     * failure and the caller gets RESULT_CANCELED.
     */
    private String outputPath;
    /**
     * When false, the filter menu button is hidden, so the panel can never be opened and the
     * returned filters stay empty strings.
     */
    private boolean showFiltersMenu;

    // Filter panel
    private ViewGroup filterView;
    private TagFlowLayout nameSelector;
    private TagFlowLayout techniqueSelector;
    private TagFlowLayout compositionSelector;

    /**
     * Last confirmed selection for each selector, keyed by the selector view itself.
     * saveSelectedTags writes it, restoreSelectedTags reads it back after a cancel, and
     * resetFilters removes the entries.
     */
    private HashMap<TagFlowLayout, Set<Integer>> selectedTagsMap = new HashMap<TagFlowLayout, Set<Integer>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // The permission is only checked, never requested here. Returning before any view is wired
        // up leaves the caller with RESULT_CANCELED and no data.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        outputPath = getIntent().getStringExtra("output_path");
        showFiltersMenu = getIntent().getBooleanExtra("show_filters_menu", false);

        // Shown by SavePhotoTask.onPreExecute and dismissed in onPostExecute, so it covers the
        // whole decode-and-write step.
        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));

        cameraView = (CameraView)findViewById(R.id.camera);
        cameraView.addCallback(new CameraView.Callback() {
            @Override
            public void onPictureTaken(CameraView cameraView, byte[] data) {
                // Each capture starts its own task; the task receives outputPath as it is now and
                // holds the activity only weakly.
                new SavePhotoTask(CameraActivity.this, outputPath).execute(data);
            }
        });

        photoButton = (ImageView)findViewById(R.id.photo_button);
        photoButton.setOnClickListener(view -> onPhotoButtonClick(view));

        initFilterViews();

        ImageView filterMenu = (ImageView)findViewById(R.id.filter_menu);
        if (showFiltersMenu) {
            filterMenu.setOnClickListener(view -> onFilterMenuClick(view));

            Animation hintAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
            // A repeat count of 6 plays the shake seven times in all, as a hint that the filter
            // menu exists.
            hintAnim.setRepeatCount(6);
            filterMenu.startAnimation(hintAnim);
        } else {
            filterMenu.setVisibility(View.GONE);
        }
    }

    private void onPhotoButtonClick(View v) {
        cameraView.takePicture();
    }

    private void onFilterMenuClick(View v) {
        setFilterPanelVisible(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is held only while the activity is in the foreground; onPause releases it
        // before the superclass pauses.
        cameraView.start();
    }

    @Override
    protected void onPause() {
        cameraView.stop();
        super.onPause();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back while the panel is open acts as a cancel: it hides the panel, reverts unconfirmed
        // tag changes, and returns true so the activity is not closed.
        if (keyCode == KeyEvent.KEYCODE_BACK && isFilterPanelVisible()) {
            setFilterPanelVisible(false);
            restoreSelectedTags();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void setFilterPanelVisible(boolean visible) {
        filterView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean isFilterPanelVisible() {
        // The null check makes this false before initFilterViews has run.
        return filterView != null && filterView.getVisibility() == View.VISIBLE;
    }

    private void initFilterViews() {
        filterView = (ViewGroup)findViewById(R.id.filter_view);
        // Tapping the panel's own background counts as a cancel, the same as pressing back.
        filterView.setOnClickListener(view -> onFilterViewClick(view));

        TextView resetButton = (TextView)findViewById(R.id.reset_button);
        resetButton.setOnClickListener(view -> onResetButtonClick(view));
        TextView confirmButton = (TextView)findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(view -> onConfirmButtonClick(view));

        nameSelector = (TagFlowLayout)findViewById(R.id.name_selector);
        // Selections are held as positions into this string array. onPostExecute indexes the same
        // resource array to turn a position back into text, so the two must stay in step. The same
        // holds for the other two selectors.
        nameSelector.setAdapter(new TagAdapter<String>(Arrays.asList(getResources().getStringArray(R.array.product_names))) {
            @Override
            public View getView(FlowLayout parent, int position, String value) {
                TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_item, parent, false);
                tv.setText(value);
                return tv;
            }
        });

        techniqueSelector = (TagFlowLayout)findViewById(R.id.technique_selector);
        techniqueSelector.setAdapter(new TagAdapter<String>(Arrays.asList(getResources().getStringArray(R.array.product_technique))) {
            @Override
            public View getView(FlowLayout parent, int position, String value) {
                TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_item, parent, false);
                tv.setText(value);
                return tv;
            }
        });

        compositionSelector = (TagFlowLayout)findViewById(R.id.composition_selector);
        compositionSelector.setAdapter(new TagAdapter<String>(Arrays.asList(getResources().getStringArray(R.array.product_composition))) {
            @Override
            public View getView(FlowLayout parent, int position, String value) {
                TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_item, parent, false);
                tv.setText(value);
                return tv;
            }
        });
    }

    private void onFilterViewClick(View v) {
        setFilterPanelVisible(false);
        restoreSelectedTags();
    }

    /**
     * Reset clears the selections but leaves the panel open.
     */
    private void onResetButtonClick(View v) {
        resetFilters();
    }

    private void onConfirmButtonClick(View v) {
        setFilterPanelVisible(false);
        saveSelectedTags();
    }

    private void saveSelectedTags() {
        // Stores the set that getSelectedList returns for each of the three selectors.
        selectedTagsMap.put(nameSelector, nameSelector.getSelectedList());
        selectedTagsMap.put(techniqueSelector, techniqueSelector.getSelectedList());
        selectedTagsMap.put(compositionSelector, compositionSelector.getSelectedList());
    }

    private void restoreSelectedTags() {
        // A selector with no saved entry, because it was never confirmed or was reset, gets null
        // from the map, and that null is passed on as is.
        nameSelector.getAdapter().setSelectedList(selectedTagsMap.get(nameSelector));
        techniqueSelector.getAdapter().setSelectedList(selectedTagsMap.get(techniqueSelector));
        compositionSelector.getAdapter().setSelectedList(selectedTagsMap.get(compositionSelector));
    }

    /**
     * Both the visible selection and the snapshot are cleared, so a later cancel cannot bring back
     * the old tags.
     */
    private void resetFilters() {
        nameSelector.getAdapter().setSelectedList(new HashSet<Integer>());
        selectedTagsMap.remove(nameSelector);
        techniqueSelector.getAdapter().setSelectedList(new HashSet<Integer>());
        selectedTagsMap.remove(techniqueSelector);
        compositionSelector.getAdapter().setSelectedList(new HashSet<Integer>());
        selectedTagsMap.remove(compositionSelector);
    }

    /**
     * Static, with a weak reference, so a pending task does not keep a finished activity alive;
     * each callback that touches the UI checks the reference first.
     */
    private static class SavePhotoTask extends AsyncTask<byte[], Void, Boolean> {
        private WeakReference<CameraActivity> activityRef;
        private String outputPath;

        public SavePhotoTask(CameraActivity activity, String outputPath) {
            this.activityRef = new WeakReference<CameraActivity>(activity);
            this.outputPath = outputPath;
        }

        @Override
        protected void onPreExecute() {
            CameraActivity activity;
            if ((activity = activityRef.get()) == null) {
                return;
            }
            activity.progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(byte[]... params) {
            byte[] data;
            // params[0] is the captured image data; with no data or no output path the task fails
            // without touching the file system.
            if ((data = params[0]) == null || outputPath == null) {
                return false;
            }
            // Decoding returns null for bytes it cannot read, which also counts as failure.
            Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (photo == null) {
                return false;
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(outputPath);
                // The photo is re-encoded as JPEG at quality 80, and the result of compress
                // becomes the task's result.
                boolean written = photo.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
                return written;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Runs on every path after a successful decode, so the bitmap's pixels are freed
                // whether or not the write worked.
                photo.recycle();
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            CameraActivity activity;
            if ((activity = activityRef.get()) == null) {
                return;
            }
            activity.progressDialog.dismiss();
            if (success) {
                Intent data = new Intent();

                // The filters come from each selector's current selection, not from
                // selectedTagsMap. Each group uses the first position the set's iterator yields,
                // or "" when nothing is selected; for example, position 2 in the name selector
                // gives product_names[2] as the title.
                String title = activity.nameSelector.getSelectedList().size() > 0 ? activity.getResources().getStringArray(R.array.product_names)[activity.nameSelector.getSelectedList().iterator().next()] : "";
                String technique = activity.techniqueSelector.getSelectedList().size() > 0 ? activity.getResources().getStringArray(R.array.product_technique)[activity.techniqueSelector.getSelectedList().iterator().next()] : "";
                String composition = activity.compositionSelector.getSelectedList().size() > 0 ? activity.getResources().getStringArray(R.array.product_composition)[activity.compositionSelector.getSelectedList().iterator().next()] : "";

                Bundle searchFilters = new Bundle();
                searchFilters.putString("title", title);
                searchFilters.putString("technique", technique);
                searchFilters.putString("composition", composition);

                // The caller reads the three values from a Bundle under "search_filters", keyed
                // "title", "technique" and "composition".
                data.putExtra("search_filters", searchFilters);

                activity.setResult(RESULT_OK, data);
            } else {
                activity.setResult(RESULT_CANCELED);
            }
            // The activity finishes on both success and failure; the dialog has already been
            // dismissed above.
            activity.finish();
        }
    }
}

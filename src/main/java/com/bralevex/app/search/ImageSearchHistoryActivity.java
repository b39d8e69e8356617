/*
 * Shows previously searched images as a grid of rounded square thumbnails, loaded by a
 * CursorLoader from the search history rows with type 1, newest first. Tapping a thumbnail stores
 * its Uri in selectedUri and opens the cropper. When the crop returns, the cropped Uri and the
 * stored original are passed to ImageSearchActivity. The loader is started from
 * onCreateOptionsMenu, so menu is set before onLoadFinished enables or disables the clear action.
 * Clearing deletes the rows on a background task and then restarts the same loader to refresh the
 * grid.
 */
package com.bralevex.app.search;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.theartofdev.edmodo.cropper.CropImage;
import com.bralevex.app.R;
import com.bralevex.app.database.SearchHistoryTable;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageSearchHistoryActivity extends BaseActivity {

  private GridView gridView;
  private SearchHistoryAdapter historyAdapter;
  private LoadingDialog loadingDialog;

  /**
   * Uri of the tapped thumbnail, kept through the crop round trip and saved in the instance state,
   * because the crop result carries only the cropped image's Uri.
   */
  private Uri selectedUri;
  private Menu menu;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image_search_history);
    if (savedInstanceState != null) {
      selectedUri = savedInstanceState.getParcelable("selected_uri");
    }
    initViews();
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("selected_uri", selectedUri);
  }

  private void initViews() {
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    gridView = (GridView) findViewById(R.id.grid_view);
    historyAdapter = new SearchHistoryAdapter(this, null, false);
    gridView.setAdapter(historyAdapter);
    gridView.setOnItemClickListener(this::onItemClicked);

    loadingDialog = LoadingDialog.createLoadingDialog(this);
    loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
  }

  private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
    // The tag is the Uri that bindView set on this cell, so the tapped cell yields exactly the
    // image it displays.
    selectedUri = (Uri) view.getTag();
    ImageUtils.cropImage(this, selectedUri);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      case R.id.action_clear:
        confirmClearHistory();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_clear, menu);
    this.menu = menu;
    // Starts disabled; onLoadFinished enables it only when the query returns at least one row.
    this.menu.findItem(R.id.action_clear).setEnabled(false);
    // Loader id 0 is also used by ClearHistoryTask's restartLoader, so the two ids must stay the
    // same.
    getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    return true;
  }

  private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // Uses the same "type=1" selection as the delete in ClearHistoryTask, and sorts by
      // search_time descending so the newest search comes first.
      return new CursorLoader(ImageSearchHistoryActivity.this, SearchHistoryTable.uri, null,
          "type=1", null,
          "search_time DESC");
    }

    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      if (data.getCount() > 0) {
        menu.findItem(R.id.action_clear).setEnabled(true);
      } else {
        menu.findItem(R.id.action_clear).setEnabled(false);
      }
      // changeCursor also closes the previous cursor, so the adapter owns each cursor it is
      // handed.
      historyAdapter.changeCursor(data);
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {
      historyAdapter.changeCursor(null);
    }
  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent result) {
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
          // Only the crop request is handled here; a RESULT_OK for any other request code is
          // ignored.
          startImageSearch(CropImage.getActivityResult(result).getUri(), selectedUri);
          // If the caller set finish_after_search, this screen reports RESULT_OK and closes right
          // after launching the search, so going back skips the history.
          if (getIntent().getBooleanExtra("finish_after_search", false)) {
            setResult(RESULT_OK);
            finish();
          }
        }
      }
    } else if (resultCode == 204) {
      // A result code of 204 shows the crop failure message; other non-OK results, such as a
      // cancel, pass silently.
      Toast.makeText(this, R.string.can_not_corp_image, Toast.LENGTH_SHORT).show();
    }
  }

  private void confirmClearHistory() {
    new AlertDialog.Builder(this).setMessage(R.string.clear_alert)
        .setNegativeButton(R.string.alert_cancel, null)
        .setPositiveButton(R.string.alert_confirm, this::onClearConfirmed)
        .show();
  }

  private void onClearConfirmed(DialogInterface dialog, int which) {
    clearHistory();
  }

  private void clearHistory() {
    new ClearHistoryTask(this).execute();
  }

  private void startImageSearch(Uri uri, Uri originalUri) {
    Intent intent = new Intent(this, ImageSearchActivity.class);
    intent.putExtra("search_image_uri", uri);
    intent.putExtra("original_image_uri", originalUri);
    startActivity(intent);
  }

  /**
   * Holds the activity weakly so that a pending clear does not keep a destroyed activity alive;
   * each stage rechecks the reference and skips its work if the activity is gone.
   */
  private static class ClearHistoryTask extends AsyncTask<ImageSearchHistoryActivity, Void, Void> {

    private WeakReference<ImageSearchHistoryActivity> activityRef;

    public ClearHistoryTask(ImageSearchHistoryActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override protected void onPreExecute() {
      if (activityRef.get() != null) activityRef.get().loadingDialog.show();
    }

    @Override protected Void doInBackground(ImageSearchHistoryActivity... params) {
      if (activityRef.get() != null) {
        // Runs off the main thread and removes only the type 1 rows, which are the ones this
        // screen lists.
        activityRef.get()
            .getContentResolver()
            .delete(SearchHistoryTable.uri, "type=1",
                null);
      }
      return null;
    }

    @Override protected void onPostExecute(Void aVoid) {
      if (activityRef.get() != null) {
        // Re-queries through loader 0; onLoadFinished then sees an empty cursor and disables the
        // clear action.
        activityRef.get().getSupportLoaderManager().restartLoader(0, null, activityRef.get().loaderCallbacks);
        activityRef.get().loadingDialog.dismiss();
        Toast.makeText(activityRef.get(), R.string.clear_completed, Toast.LENGTH_SHORT).show();
      }
    }
  }

  private static class SearchHistoryAdapter extends CursorAdapter {

    public SearchHistoryAdapter(Context context, Cursor c, boolean autoRequery) {
      super(context, c, autoRequery);
    }

    @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
      SimpleDraweeView imageView = new SimpleDraweeView(context);
      // four square items per row, with five spacings across the screen width
      int itemSize = (int) (context.getResources().getDisplayMetrics().widthPixels -
              context.getResources().
                  getDimensionPixelSize(R.dimen.image_search_history_item_spacing) * 5.0F) / 4;
      // For example, on a 1080-pixel-wide screen with 8-pixel spacing, (1080 - 40) is truncated to
      // an int and divided by 4, giving 260-pixel square cells.
      imageView.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));
      // Center-crop with a desired aspect ratio of 1 keeps each thumbnail square with rounded
      // corners, and images that fail to load show ic_failure.
      GenericDraweeHierarchy hierarchy =
          GenericDraweeHierarchyBuilder.newInstance(context.getResources())
              .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
              .setRoundingParams(
                  new RoundingParams().setCornersRadius(context.getResources().
                      getDimensionPixelSize(R.dimen.image_rounded_corner_radius)))
              .setDesiredAspectRatio(1f)
              .setFailureImage(R.drawable.ic_failure)
              .build();
      imageView.setHierarchy(hierarchy);
      return imageView;
    }

    @Override public void bindView(View view, Context context, Cursor cursor) {
      String uriOrPath = cursor.getString(cursor.getColumnIndex("search_string"));
      Uri uri;
      // search_string holds either a content Uri string or a plain file path. Values starting with
      // "content" are parsed directly, and everything else is turned into a Uri through
      // ImageUtils.getFileUri.
      if (uriOrPath.startsWith("content")) {
        uri = Uri.parse(uriOrPath);
      } else {
        uri = ImageUtils.getFileUri(context, new File(uriOrPath));
      }
      SimpleDraweeView imageView = (SimpleDraweeView) view;
      imageView.setTag(uri);
      // Asks the pipeline to downsample the decode toward 200 by 200 pixels instead of decoding
      // the full image.
      ImageRequest request =
          ImageRequestBuilder.newBuilderWithSource(uri)
              .setResizeOptions(ResizeOptions.forDimensions(200, 200))
              .build();
      // Passing the cell's old controller lets a recycled grid cell reuse it rather than building
      // a new one for every bind.
      imageView.setController(((PipelineDraweeControllerBuilder)
          Fresco.newDraweeControllerBuilder().setOldController(imageView.getController()))
              .setImageRequest(request)
              .build());
    }
  }
}

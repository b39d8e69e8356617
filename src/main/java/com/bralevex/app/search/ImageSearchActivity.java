/*
 * Uploads the image at "search_image_uri" as a JPEG part to the image search API, optionally to a
 * server named in preferences, and opens SearchResultActivity with the results, both picture uris
 * and the filters. The search starts in onCreate, and the retry menu item repeats it with the same
 * uri and filters. If "original_image_path" is given, that path is also recorded in the search
 * history on a background thread, refreshing the time of an existing entry or inserting a new one.
 * Image size and search duration are logged for each attempt.
 */
package com.bralevex.app.search;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.database.SearchHistoryTable;
import com.bralevex.app.log.LogBuilder;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.LogTag;
import com.bralevex.app.log.Logger;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
* 向服务上传图片进行搜索
*/
public class ImageSearchActivity extends BaseActivity {
	private LoadingDialog loadingDialog;
	private Uri searchImageUri;
	private Uri originalImageUri;
	private Bundle searchFilters;
	private String originalImagePath;
	/**
	 * Used only for the history write, so the content provider query and write run off the main
	 * thread.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_search);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		loadingDialog = LoadingDialog.createLoadingDialog(this);
		loadingDialog.setMessage(getString(R.string.searching));

		searchImageUri = getIntent().getParcelableExtra("search_image_uri");
		originalImageUri = getIntent().getParcelableExtra("original_image_uri");
		searchFilters = getIntent().getBundleExtra("filters");
		// With no search image nothing is shown or searched on start.
		if(searchImageUri != null) {
			// 显示展示的图片
			logImageSize(searchImageUri.getPath());
			ImageView imageView = (ImageView) findViewById(R.id.image_view);
			imageView.setImageURI(searchImageUri);
			// 搜索
			searchByImage(searchImageUri, searchFilters);
		}

		originalImagePath = getIntent().getStringExtra("original_image_path");
		if(!TextUtils.isEmpty(originalImagePath)) {
			executor.execute(() -> saveSearchHistory());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_retry, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_retry:
				searchByImage(searchImageUri, searchFilters);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 根据图片搜索
	 */
	private void searchByImage(Uri imageUri, Bundle filters) {
		// Captured before the upload, so the logged duration covers the upload and the server's
		// work.
		long startTime = System.currentTimeMillis();
		loadingDialog.show();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored "auto" choice is mapped to an empty string, the same as when no preference is
		// saved.
		String server = preferences.getString("pref_image_search_server", "");
		if(server.equals(getString(R.string.pref_image_search_auto))) {
			server = "";
		}

		ApiClient.INSTANCE.getSearchApi().imageSearch(server, ImageUtils.createUploadPart(imageUri.getPath(), "image/jpeg"))
			.enqueue(new Callback<BaseResponse<List<Feed>>>() {
				@Override
				public void onResponse(Call<BaseResponse<List<Feed>>> call, Response<BaseResponse<List<Feed>>> response) {
					long stopTime = System.currentTimeMillis();
					loadingDialog.dismiss();
					if(response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
						Logger.common(LogTag.IMAGE_SEARCH, LogBuilder.create()
								.put("status", "success")
								.put("duration", stopTime - startTime)
								.getParams());
						ArrayList<Feed> feeds = (ArrayList<Feed>) response.body().value;
						Intent intent = new Intent(ImageSearchActivity.this, SearchResultActivity.class);
						intent.putParcelableArrayListExtra("search_result", feeds);
						// The result page gets both the displayed picture and the original picture
						// as strings, along with the filters used.
						intent.putExtra("display_picture", searchImageUri.toString());
						intent.putExtra("original_picture", originalImageUri.toString());
						intent.putExtra("search_filters", filters);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(ImageSearchActivity.this, R.string.image_search_failed_tips,
							Toast.LENGTH_LONG).show();
						Logger.common(LogTag.IMAGE_SEARCH, LogBuilder.create()
							.put("status", "failure")
							.put("duration", stopTime - startTime)
							.put("exception", LogFormatter.responseToString(response))
							.getParams());
					}
				}

				@Override
				public void onFailure(Call<BaseResponse<List<Feed>>> call, Throwable t) {
					long stopTime = System.currentTimeMillis();
					loadingDialog.dismiss();
					Toast.makeText(ImageSearchActivity.this, R.string.image_search_failed_tips,
						Toast.LENGTH_LONG).show();
					Logger.common(LogTag.IMAGE_SEARCH, LogBuilder.create()
						.put("status", "failure")
						.put("duration", stopTime - startTime)
						.put("exception", LogFormatter.stackTraceToString(t))
						.getParams());
				}
			});
	}

	private void saveSearchHistory() {
		ContentValues values = new ContentValues();
		values.put("search_time", new Date().getTime());
		values.put("search_string", originalImagePath);
		values.put("type", 1);
		// Type 1 marks image entries, so an entry matches on both path and type. Searching the
		// same path twice leaves one row holding the later time.
		String filter = "search_string=? and type=1";
		String[] filterArgs = new String[] { originalImagePath };
		Cursor cursor = getContentResolver().query(SearchHistoryTable.uri, null, filter, filterArgs, null);
		// A null cursor also leads to an insert.
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				// update
				getContentResolver().update(SearchHistoryTable.uri, values, filter, filterArgs);
			} else {
				// insert
				getContentResolver().insert(SearchHistoryTable.uri, values);
			}

			cursor.close();
		} else {
			// insert
			getContentResolver().insert(SearchHistoryTable.uri, values);
		}
	}

	private void logImageSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the width and height without allocating a bitmap; if
		// decoding fails these stay -1, and the file length is 0 when the file is missing.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		File file = new File(path);
		Logger.common(LogTag.IMAGE_SEARCH, LogBuilder.create()
				.put("width", options.outWidth)
				.put("height", options.outHeight)
				.put("size", file.length())
				.getParams());
	}

}

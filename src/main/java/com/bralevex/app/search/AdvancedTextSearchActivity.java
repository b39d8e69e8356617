/*
 * Lets the user choose name, technique and composition values from three popup lists filled from
 * string arrays, and runs a text search on the server. If the intent carries an "items" list of
 * feeds, the search is limited to those feed ids and each result takes back the score of its
 * source feed; otherwise a global text search runs. Both paths show a loading dialog, and on
 * success open SearchResultActivity with the results and finish; on failure they show a toast and
 * log the response or exception. An optional EXTRA_STREAM image is shown above the form.
 */
package com.bralevex.app.search;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.webservice.search.RangeSearchBody;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;
import com.bralevex.app.widget.PopupSelectionView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * 高级搜索页面
*/
public class AdvancedTextSearchActivity extends BaseActivity {
	private PopupSelectionView titleSelection;
	private PopupSelectionView techniqueSelection;
	private PopupSelectionView compositionSelection;
	private TextView nameView;
	private TextView techniqueView;
	private TextView compositionView;
	private Uri originalPictureUri;
	private LoadingDialog loadingDialog;
	/**
	 * Null when the intent has no "items" extra, which is what selects the global search in
	 * search().
	 */
	private ArrayList<Feed> sourceFeeds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_advanced_text_search);
		readExtras();
		// 加载控件
		initViews();
	}

	private void readExtras() {
		sourceFeeds = getIntent().getParcelableArrayListExtra("items");
		originalPictureUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
	}

	private void initViews() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		View container = findViewById(R.id.original_picture_container);
		// Without an image uri the whole picture container is hidden.
		if(originalPictureUri == null) {
			container.setVisibility(View.GONE);
		} else {
			SimpleDraweeView originalPicture = (SimpleDraweeView) findViewById(R.id.original_picture);
			originalPicture.setImageURI(originalPictureUri);
		}

		loadingDialog = LoadingDialog.createLoadingDialog(this);
		loadingDialog.setMessage(getString(R.string.searching));

		nameView = (TextView) findViewById(R.id.feed_name);
		techniqueView = (TextView) findViewById(R.id.feed_technique);
		compositionView = (TextView) findViewById(R.id.feed_composition);

		titleSelection = (PopupSelectionView) findViewById(R.id.selection_title);
		titleSelection.setItems(getResources().getStringArray(R.array.product_names));
		// Each popup writes the chosen title into its matching text view, and search reads only
		// those views.
		titleSelection.setOnMenuItemClickListener(item -> onTitleSelected(item));

		techniqueSelection = (PopupSelectionView) findViewById(R.id.selection_technique);
		techniqueSelection.setItems(getResources().getStringArray(R.array.product_technique));
		techniqueSelection.setOnMenuItemClickListener(item -> onTechniqueSelected(item));

		compositionSelection = (PopupSelectionView) findViewById(R.id.selection_composition);
		compositionSelection.setItems(getResources().getStringArray(R.array.product_composition));
		compositionSelection.setOnMenuItemClickListener(item -> onCompositionSelected(item));
	}

	private boolean onTitleSelected(MenuItem item) {
		nameView.setText(item.getTitle());
		return true;
	}

	private boolean onTechniqueSelected(MenuItem item) {
		techniqueView.setText(item.getTitle());
		return true;
	}

	private boolean onCompositionSelected(MenuItem item) {
		compositionView.setText(item.getTitle());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Going up counts as a cancel for the caller.
				setResult(RESULT_CANCELED);
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * These take a View so they can act as click handlers for their popups.
	 */
	public void selectTitle(View view) {
		titleSelection.collapse();
	}

	public void selectTechnique(View view) {
		techniqueSelection.collapse();
	}

	public void selectComposition(View view) {
		compositionSelection.collapse();
	}

	public void search(View view) {
		String name = nameView.getText().toString();
		String technique = techniqueView.getText().toString();
		String composition = compositionView.getText().toString();
		// At least one of the three fields must be non-empty; otherwise only a toast is shown.
		if(TextUtils.isEmpty(name) && TextUtils.isEmpty(technique) && TextUtils.isEmpty(composition)) {
			Toast.makeText(this, R.string.input_at_least_one_condition, Toast.LENGTH_SHORT).show();
		} else if(sourceFeeds == null) {
			searchByText(name, technique, composition);
		} else {
			searchInRange(name, technique, composition);
		}
	}

	/**
	 * 文字全局搜索
	 */
	private void searchByText(String name, String technique, String composition) {
		loadingDialog.show();
		ApiClient.INSTANCE.getSearchApi().textSearch(name, technique, composition).enqueue(new Callback<BaseResponse<List<Feed>>>() {
			@Override
			public void onResponse(Call<BaseResponse<List<Feed>>> call, Response<BaseResponse<List<Feed>>> response) {
				loadingDialog.dismiss();
				if(response.isSuccessful()) {
					if(response.body() != null && response.body().isSuccessful()) {
						// putParcelableArrayListExtra needs an ArrayList, hence the cast of the
						// returned list.
						ArrayList<Feed> results = (ArrayList<Feed>) response.body().value;
						Intent intent = new Intent(AdvancedTextSearchActivity.this, SearchResultActivity.class);
						intent.putParcelableArrayListExtra("search_result", results);
						startActivity(intent);
						// RESULT_OK tells the caller a search finished and results were opened.
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(AdvancedTextSearchActivity.this, R.string.search_failed, Toast.LENGTH_SHORT).show();
						Logger.common(LogFormatter.responseToString(response));
					}
				} else {
					Toast.makeText(AdvancedTextSearchActivity.this, R.string.search_failed, Toast.LENGTH_SHORT).show();
					Logger.common(LogFormatter.responseToString(response));
				}
			}

			@Override
			public void onFailure(Call<BaseResponse<List<Feed>>> call, Throwable t) {
				loadingDialog.dismiss();
				Toast.makeText(AdvancedTextSearchActivity.this, R.string.search_failed, Toast.LENGTH_SHORT).show();
				Logger.common(LogFormatter.stackTraceToString(t));
			}
		});
	}

	/**
	 * 文字局部搜索
	 */
	private void searchInRange(String name, String technique, String composition) {
		loadingDialog.show();

		// The request body lists the fid of every source feed, in their original order.
		RangeSearchBody body = new RangeSearchBody();
		body.items = new ArrayList<>();
		for(Feed feed : sourceFeeds) {
			body.items.add(feed.fid);
		}

		ApiClient.INSTANCE.getSearchApi().rangeTextSearch(name, technique, composition, body).enqueue(new Callback<BaseResponse<List<Feed>>>() {
			@Override
			public void onResponse(Call<BaseResponse<List<Feed>>> call, Response<BaseResponse<List<Feed>>> response) {
				loadingDialog.dismiss();
				if(response.isSuccessful()) {
					if(response.body() != null && response.body().isSuccessful()) {
						ArrayList<Feed> resultFeeds = (ArrayList<Feed>) response.body().value;
						// 原始的搜索结果有分值, 需要保留分值
						for(Feed feed : resultFeeds) {
							// For each result, copies the score from the first source feed with
							// the same fid; a result with no match keeps the score the server
							// sent. For example, a result with fid 7 takes the score of source
							// feed 7. The cost is results times sources.
							for(Feed sourceFeed : sourceFeeds) {
								if(feed.fid == sourceFeed.fid) {
									feed.score = sourceFeed.score;
									break;
								}
							}
						}

						Intent intent = new Intent(AdvancedTextSearchActivity.this, SearchResultActivity.class);
						intent.putParcelableArrayListExtra("search_result", resultFeeds);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(AdvancedTextSearchActivity.this, R.string.search_failed, Toast.LENGTH_SHORT).show();
						Logger.common(LogFormatter.responseToString(response));
					}
				} else {
					Toast.makeText(AdvancedTextSearchActivity.this, R.string.search_failed, Toast.LENGTH_SHORT).show();
					Logger.common(LogFormatter.responseToString(response));
				}
			}

			@Override
			public void onFailure(Call<BaseResponse<List<Feed>>> call, Throwable t) {
				loadingDialog.dismiss();
				Toast.makeText(AdvancedTextSearchActivity.this, R.string.search_failed, Toast.LENGTH_SHORT).show();
				Logger.common(LogFormatter.stackTraceToString(t));
			}
		});
	}
}

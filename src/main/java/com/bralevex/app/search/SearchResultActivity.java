/*
 * Shows a two-column grid of search results passed in through the intent and lets the user filter,
 * favorite and open them. When a display picture is supplied, the results are first regrouped by
 * title and a header with the query image and a tag filter panel is set up. An initial filter
 * bundle narrows the list locally, while confirming the panel sends the ids of the current results
 * to a server range search. Favorite toggles and error flags arrive back through the event bus,
 * which is registered in onCreate and unregistered in onDestroy.
 */
package com.bralevex.app.search;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;
import com.theartofdev.edmodo.cropper.CropImage;
import com.bralevex.app.R;
import com.bralevex.app.homepage.ErrorStatusChangedEvent;
import com.bralevex.app.homepage.FavoriteChangedEvent;
import com.bralevex.app.homepage.FeedDetailActivity;
import com.bralevex.app.homepage.FeedListAdapter;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.utils.BlurHelper;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.webservice.search.RangeSearchBody;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.DragLayout;
import com.bralevex.app.widget.GridSpacingItemDecoration;
import com.bralevex.app.widget.LoadingDialog;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import eightbitlab.com.blurview.BlurView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the click and favorite listener for its own feed adapter, so item taps are handled here
 * rather than in the adapter.
 */
public class SearchResultActivity extends BaseActivity
    implements FeedListAdapter.OnItemClickListener, FeedListAdapter.OnFavoriteClickListener {
  public static final String TAG = "SearchResultActivity";

  private FeedListAdapter feedAdapter;
  private RecyclerView gridView;
  /**
   * The full result list from the intent. groupByTitle reorders it in place, and it is what
   * resets, text search and range search all work from.
   */
  private ArrayList<Feed> results;
  /**
   * Stays null unless a non-empty "search_filters" bundle was passed, in which case initViews
   * shows this list instead of results.
   */
  private ArrayList<Feed> filteredResults;
  /**
   * Its emptiness decides whether the header, the grouping and the filter panel are set up at all.
   */
  private String displayPicture;
  private String originalPicture; // local resource (file path)
  private TagFlowLayout nameSelector;
  private TagFlowLayout techniqueSelector;
  private TagFlowLayout compositionSelector;
  private LoadingDialog progressDialog;
  private ViewGroup filterView;

  /**
   * Holds a snapshot of each selector's chosen positions, taken when the panel opens.
   * restoreFilterSelections puts these back when the panel is dismissed without confirming.
   */
  private HashMap<TagFlowLayout, Set<Integer>> selectedTagsByFlow = new HashMap<>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_result);
    // Must stay paired with the unregister in onDestroy, or the @Subscribe methods keep receiving
    // events after the screen is gone.
    BusType.DEFAULT.getBus().register(this);
    // Has to run before initViews, which reads results and displayPicture.
    readExtras();
    initViews();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    BusType.DEFAULT.getBus().unregister(this);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Reacts only to a successful crop started from onOriginalImageClick. It hands the cropped URI
    // and the original path to a new image search and closes this screen.
    if (resultCode == RESULT_OK && requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
      CropImage.ActivityResult result = CropImage.getActivityResult(data);
      Intent intent = new Intent(this, ImageSearchActivity.class);
      intent.putExtra("search_image_uri", result.getUri());
      intent.putExtra("original_image_uri", Uri.parse(originalPicture));
      intent.putExtra("original_image_path", originalPicture);
      startActivity(intent);
      finish();
    }
  }

  @SuppressWarnings("unchecked") private void readExtras() {
    results = getIntent().getParcelableArrayListExtra("search_result");
    displayPicture = getIntent().getStringExtra("display_picture");
    originalPicture = getIntent().getStringExtra("original_picture");
  }

  private void initViews() {
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    feedAdapter = new FeedListAdapter(this, 1);

    // Grouping runs before initFilterPanel so that the locally filtered list keeps the grouped
    // order.
    if (!TextUtils.isEmpty(displayPicture)) {
      groupByTitle(results);
      initFilterPanel();

      SimpleDraweeView originalImage = (SimpleDraweeView) findViewById(R.id.original_image);
      DisplayMetrics dm = getResources().getDisplayMetrics();
      int screenWidth = dm.widthPixels;
      int columnSpacing = getResources().getDimensionPixelSize(R.dimen.list_item_horizontal_margin);
      // Three gaps surround two columns, and the image takes 75% of one column. For example, a
      // width of 1080 with a margin of 24 gives 1080 - 72 = 1008, then 1008 / 2 = 504 in integer
      // division, times 0.75 = 378 px.
      int totalSpacing = screenWidth - columnSpacing * (2 + 1);
      originalImage.getLayoutParams().width = (int) (totalSpacing / 2 * 0.75f);
      originalImage.setImageURI(displayPicture);
      originalImage.setOnClickListener(this::onOriginalImageClick);

      CardView originalImageContainer = (CardView) findViewById(R.id.original_image_container);
      originalImageContainer.setVisibility(View.VISIBLE);
      DragLayout dragLayout = (DragLayout) findViewById(R.id.drag_view);
      dragLayout.setDraggableView(originalImageContainer);
    } else {
      findViewById(R.id.header).setVisibility(View.GONE);
    }

    gridView = (RecyclerView) findViewById(R.id.grid_view);
    gridView.setLayoutManager(new GridLayoutManager(this, 2));
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int columnSpacing = getResources().getDimensionPixelSize(R.dimen.list_item_vertical_margin);
    int columns = 2;
    // Uses the vertical margin as the gap. A width of 1080 with a gap of 16 gives 1032, so the
    // decoration receives 516 per column.
    int totalSpacing = screenWidth - columnSpacing * (columns + 1);
    gridView.addItemDecoration(new GridSpacingItemDecoration(columns, totalSpacing / columns));
    gridView.setAdapter(feedAdapter);
    feedAdapter.replaceFeeds(filteredResults != null ? filteredResults : results, false);
    feedAdapter.setItemClickListener(this);
    feedAdapter.setFavoriteClickListener(this);
    // Created once here and shown or dismissed around each range search in confirmFilters.
    progressDialog = LoadingDialog.createLoadingDialog(this);
    progressDialog.setMessage(getString(R.string.searching));
  }

  private void onOriginalImageClick(View view) {
    // The crop result comes back in onActivityResult. Nothing happens without a local original
    // path.
    if (originalPicture != null) {
      ImageUtils.cropImage(this, Uri.parse(originalPicture));
    }
  }

  /**
   * Each selector lists a string array, and selections are array positions. confirmFilters maps
   * those positions back into the same arrays, so the tags and the lookups must use the same
   * resource.
   */
  private void initFilterPanel() {
    filterView = (ViewGroup) findViewById(R.id.filter_view);
    nameSelector = (TagFlowLayout) findViewById(R.id.name_selector);
    nameSelector.setAdapter(new TagAdapter<String>(Arrays.asList(getResources().getStringArray(R.array.product_names))) {
      @Override public View getView(FlowLayout parent, int position, String tag) {
        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_item, parent, false);
        tv.setText(tag);
        return tv;
      }
    });
    techniqueSelector = (TagFlowLayout) findViewById(R.id.technique_selector);
    techniqueSelector.setAdapter(new TagAdapter<String>(Arrays.asList(getResources().getStringArray(R.array.product_technique))) {
      @Override public View getView(FlowLayout parent, int position, String tag) {
        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_item, parent, false);
        tv.setText(tag);
        return tv;
      }
    });
    compositionSelector = (TagFlowLayout) findViewById(R.id.composition_selector);
    compositionSelector.setAdapter(new TagAdapter<String>(Arrays.asList(getResources().getStringArray(R.array.product_composition))) {
      @Override public View getView(FlowLayout parent, int position, String tag) {
        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_item, parent, false);
        tv.setText(tag);
        return tv;
      }
    });

    Bundle initFilters = getIntent().getBundleExtra("search_filters");
    // Each incoming value preselects a tag only when it equals an array entry exactly. Those
    // preselections are also stored as the snapshot.
    if (initFilters != null && !initFilters.keySet().isEmpty()) {

      String title = initFilters.getString("title");
      int index = indexOfValue(getResources().getStringArray(R.array.product_names), title);
      if (index != -1) {
        Set<Integer> selectedNames = new HashSet<>();
        selectedNames.add(index);
        nameSelector.getAdapter().setSelectedList(selectedNames);
        selectedTagsByFlow.put(nameSelector, selectedNames);
      }

      String technique = initFilters.getString("technique");
      index = indexOfValue(getResources().getStringArray(R.array.product_technique), technique);
      if (index != -1) {
        Set<Integer> selectedTechniques = new HashSet<>();
        selectedTechniques.add(index);
        techniqueSelector.getAdapter().setSelectedList(selectedTechniques);
        selectedTagsByFlow.put(techniqueSelector, selectedTechniques);
      }

      String composition = initFilters.getString("composition");
      index = indexOfValue(getResources().getStringArray(R.array.product_composition), composition);
      if (index != -1) {
        Set<Integer> selectedCompositions = new HashSet<>();
        selectedCompositions.add(index);
        compositionSelector.getAdapter().setSelectedList(selectedCompositions);
        selectedTagsByFlow.put(compositionSelector, selectedCompositions);
      }

      BlurHelper.applyBlur(this, (BlurView) findViewById(R.id.blur_view), 4f);

      // Matching here is by substring, and an empty or missing value matches everything. A title
      // "Rose" keeps a feed titled "Rose Gold". A value that matched no tag still narrows the
      // list.
      filteredResults = new ArrayList<>();
      for (Feed feed : results) {
        if ((TextUtils.isEmpty(title) || feed.title.contains(title))
            && (TextUtils.isEmpty(technique) || feed.technique.contains(technique))
            && (TextUtils.isEmpty(composition) || feed.composition.contains(composition))) {
          filteredResults.add(feed);
        }
      }
    }
  }

  /**
   * Returns the first exact match, or -1 for a null array or an empty or null value.
   */
  private int indexOfValue(String[] array, String value) {
    if (array != null && !TextUtils.isEmpty(value)) {
      for (int i = 0; i < array.length; i++) {
        if (value.equals(array[i])) {
          return i;
        }
      }
    }
    return -1;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // With the panel open, Up closes it and reverts the tags to the snapshot instead of
        // leaving the screen.
        if (isFilterVisible()) {
          setFilterVisible(false);
          restoreFilterSelections();
        } else {
          finish();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back behaves like Up: it closes an open panel and discards unconfirmed tag changes.
    if (keyCode == KeyEvent.KEYCODE_BACK && isFilterVisible()) {
      setFilterVisible(false);
      restoreFilterSelections();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override public void onItemClick(Feed feed) {
    // Only feeds with an id of zero or more open the detail screen.
    if (feed.fid > -1) {
      Intent intent = new Intent(this, FeedDetailActivity.class);
      intent.putExtra("fid", feed.fid);
      startActivity(intent);
    }
  }

  @Override public void onFavoriteClick(Feed feed) {
    // Removes or adds the favorite based on the feed's current flag.
    Call<BaseResponse> call =
        feed.favorited ? ApiClient.INSTANCE.getFeedApi().removeFavorite(feed.fid) : ApiClient.INSTANCE.getFeedApi().addFavorite(feed.fid);
    call.enqueue(new Callback<BaseResponse>() {
      @Override public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
        boolean requestSuccess = false;
        if (response.isSuccessful()) {
          BaseResponse body = response.body();
          if (body != null && body.isSuccessful()) {
            requestSuccess = true;
          }
        }
        // The feed is not changed here. The posted event reaches onFavoriteChanged, which flips
        // the flag and refreshes the grid. Success needs both an HTTP success and a successful
        // body.
        if (requestSuccess) {
          BusType.DEFAULT.getBus().post(new FavoriteChangedEvent(feed.fid, !feed.favorited));
        } else {
          Toast.makeText(SearchResultActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
          Logger.common(LogFormatter.responseToString(response));
        }
      }

      @Override public void onFailure(Call<BaseResponse> call, Throwable t) {
        Toast.makeText(SearchResultActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
        Logger.common(LogFormatter.stackTraceToString(t));
      }
    });
  }

  public void searchByText(View v) {
    Intent intent = new Intent(this, AdvancedTextSearchActivity.class);
    // Passes the full result list, not the filtered one that is currently shown.
    intent.putExtra("items", results);
    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(originalPicture));
    startActivity(intent);
  }

  public void filter(View v) {
    // The snapshot is taken before opening, so closing this way restores the selection that was
    // active before the panel opened.
    if (filterView.getVisibility() == View.GONE) {
      saveFilterSelections();
      setFilterVisible(true);
    } else {
      setFilterVisible(false);
      restoreFilterSelections();
    }
  }

  /**
   * Clears every selector and shows the full list without a request. The snapshot map is left as
   * it is.
   */
  public void resetFilters(View v) {
    nameSelector.getAdapter().setSelectedList(null);
    techniqueSelector.getAdapter().setSelectedList(null);
    compositionSelector.getAdapter().setSelectedList(null);
    feedAdapter.replaceFeeds(results, false);
    setFilterVisible(false);
  }

  public void confirmFilters(View v) {
    // Each selected position indexes back into its string array, and an empty selection becomes
    // "". If a set holds several positions, whichever its iterator yields first is used.
    String title = nameSelector.getSelectedList().size() > 0
        ? getResources().getStringArray(R.array.product_names)[nameSelector.getSelectedList()
        .iterator()
        .next()]
        : "";
    String technique = techniqueSelector.getSelectedList().size() > 0
        ? getResources().getStringArray(R.array.product_technique)[techniqueSelector.getSelectedList()
        .iterator()
        .next()]
        : "";
    String composition = compositionSelector.getSelectedList().size() > 0
        ? getResources().getStringArray(R.array.product_composition)[compositionSelector.getSelectedList()
        .iterator()
        .next()]
        : "";

    // With nothing selected, the full list comes back without a request.
    if (TextUtils.isEmpty(title) && TextUtils.isEmpty(technique) && TextUtils.isEmpty(composition)) {
      feedAdapter.replaceFeeds(results, false);
      setFilterVisible(false);
    } else {
      progressDialog.show();
      // The body carries the ids of every original result, and empty criteria are sent as null.
      RangeSearchBody body = new RangeSearchBody();
      body.items = new ArrayList<>();
      for (Feed feed : results) {
        body.items.add(feed.fid);
      }
      ApiClient.INSTANCE.getSearchApi()
          .rangeTextSearch(TextUtils.isEmpty(title) ? null : title, TextUtils.isEmpty(technique) ? null : technique,
              TextUtils.isEmpty(composition) ? null : composition, body)
          .enqueue(new Callback<BaseResponse<List<Feed>>>() {
            @Override public void onResponse(Call<BaseResponse<List<Feed>>> call, Response<BaseResponse<List<Feed>>> response) {
              progressDialog.dismiss();
              boolean requestSuccess = false;
              if (response.isSuccessful()) {
                BaseResponse<List<Feed>> body = response.body();
                if (body != null && body.isSuccessful()) {
                  requestSuccess = true;
                }
              }
              // On failure the panel stays open, so the user can retry. The dialog is dismissed in
              // both callbacks.
              if (requestSuccess) {
                ArrayList<Feed> feeds = (ArrayList<Feed>) response.body().value;
                feedAdapter.replaceFeeds(feeds, false);
                setFilterVisible(false);
              } else {
                Toast.makeText(SearchResultActivity.this, R.string.search_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.responseToString(response));
              }
            }

            @Override public void onFailure(Call<BaseResponse<List<Feed>>> call, Throwable t) {
              progressDialog.dismiss();
              Toast.makeText(SearchResultActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
              Logger.common(LogFormatter.stackTraceToString(t));
            }
          });
    }
  }

  public void customizePhoto(View v) {
    // Builds an email to the address from the account session with the original picture attached.
    // The message/rfc822 type limits the chooser to email handlers.
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
        AccountSession.INSTANCE.getSalesmanMail()
    });
    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.customize_photo));
    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(originalPicture));
    intent.setType("message/rfc822");
    startActivity(Intent.createChooser(intent, getString(R.string.choose_email_client)));
  }

  public void uploadPhoto(View v) {
    Intent intent = new Intent(this, ImageUploadActivity.class);
    // Passes the display picture as a string, not as a Uri.
    intent.putExtra(Intent.EXTRA_STREAM, displayPicture);
    startActivity(intent);
  }

  @Subscribe public void onFavoriteChanged(FavoriteChangedEvent event) {
    // Events for feeds the adapter is not showing are ignored.
    Feed feed = feedAdapter.findFeed(event.feedId);
    if (feed != null) {
      feed.favorited = event.favorited;
      feedAdapter.notifyDataSetChanged();
    }
  }

  @Subscribe public void onErrorStatusChange(ErrorStatusChangedEvent event) {
    Feed feed = feedAdapter.findFeed(event.feedId);
    if (feed != null) {
      feed.hasError = event.hasError;
      feedAdapter.notifyDataSetChanged();
    }
  }

  private void saveFilterSelections() {
    // Stores the selected sets as the selectors return them.
    selectedTagsByFlow.put(nameSelector, nameSelector.getSelectedList());
    selectedTagsByFlow.put(techniqueSelector, techniqueSelector.getSelectedList());
    selectedTagsByFlow.put(compositionSelector, compositionSelector.getSelectedList());
  }

  private void restoreFilterSelections() {
    // Each entry is removed after use, so the map only ever holds a pending snapshot. A missing
    // entry yields null, the same value resetFilters passes to clear a selector.
    nameSelector.getAdapter().setSelectedList(selectedTagsByFlow.get(nameSelector));
    selectedTagsByFlow.remove(nameSelector);
    techniqueSelector.getAdapter().setSelectedList(selectedTagsByFlow.get(techniqueSelector));
    selectedTagsByFlow.remove(techniqueSelector);
    compositionSelector.getAdapter().setSelectedList(selectedTagsByFlow.get(compositionSelector));
    selectedTagsByFlow.remove(compositionSelector);
  }

  private void setFilterVisible(boolean visible) {
    // The arrow icon points up while the panel is open and down while it is hidden.
    if (visible) {
      ((ImageView) findViewById(R.id.arrow)).setImageResource(R.drawable.ic_sort_up);
      filterView.setVisibility(View.VISIBLE);
    } else {
      ((ImageView) findViewById(R.id.arrow)).setImageResource(R.drawable.ic_sort_down);
      filterView.setVisibility(View.GONE);
    }
  }

  private boolean isFilterVisible() {
    // filterView is assigned only in initFilterPanel, so without a display picture this always
    // reports false.
    return (filterView != null && filterView.getVisibility() == View.VISIBLE);
  }

  private static int compareByScore(Feed f1, Feed f2) {
    // Negating the comparison sorts higher scores first.
    return (0 - Float.compare(f1.score, f2.score));
  }

  private void groupByTitle(ArrayList<Feed> results) {
    // The score sort comes first so that every group's first element is its best feed, which
    // compareGroups relies on. A HashMap keeps no order, so the final order comes only from
    // compareGroups. The caller's list is rewritten in place.
    Collections.sort(results, SearchResultActivity::compareByScore);
    HashMap<String, ArrayList<Feed>> titleToFeeds = new HashMap<>();
    for (Feed feed : results) {
      ArrayList<Feed> feeds = titleToFeeds.containsKey(feed.title)
          ? titleToFeeds.get(feed.title)
          : new ArrayList<>();
      titleToFeeds.put(feed.title, feeds);
      feeds.add(feed);
    }

    ArrayList<ArrayList<Feed>> sortedGroups = new ArrayList<>();
    sortedGroups.addAll(titleToFeeds.values());
    Collections.sort(sortedGroups, this::compareGroups);

    results.clear();
    for (ArrayList<Feed> group : sortedGroups) {
      results.addAll(group);
    }
  }

  // Orders groups by best score, then by size, then by average score, all descending.
  private int compareGroups(ArrayList<Feed> a, ArrayList<Feed> b) {
    // Groups are never empty, and their first element is the highest score because the list was
    // sorted before grouping.
    int cmp = Float.compare(a.get(0).score, b.get(0).score);
    if (cmp != 0) {
      return 0 - cmp;
    }
    // Larger groups come first. With equal best scores, a group of 3 is placed before a group of
    // 2.
    cmp = a.size() - b.size();
    if (cmp != 0) {
      return cmp > 0 ? -1 : 1;
    }
    return 0 - Float.compare(averageScore(a), averageScore(b));
  }

  private float averageScore(ArrayList<Feed> feeds) {
    float total = 0;
    for (Feed feed : feeds) {
      total += feed.score;
    }
    // Only ever called with non-empty groups, so the division never uses a size of zero.
    return total / feeds.size();
  }
}

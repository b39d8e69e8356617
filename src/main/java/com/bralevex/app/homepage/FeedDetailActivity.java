/*
 * Shows one feed's details from the "fid" intent extra: photos in a looping pager, text fields, a
 * favorite toggle and actions to chat, email, buy or add to cart. loadFeed fetches the feed with
 * Retrofit, sorts its photo URLs, queues a history row on a single background thread, then fills
 * the views. addToCart, buy, email, favorite and report do nothing while the feed is null. The
 * pager adapter holds three copies of the photos and the activity jumps back to the middle copy
 * when scrolling stops on an end page. The add-to-cart panel is a lazily built popup over a fading
 * cover view.
 */
package com.bralevex.app.homepage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.bralevex.app.R;
import com.bralevex.app.database.HistoryTable2;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.message.ContactCache;
import com.bralevex.app.message.ContactsActivity;
import com.bralevex.app.message.MessageActivity;
import com.bralevex.app.order_v2.CreateOrderActivity;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.utils.PhotoRatioPrefs;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.FixedAspectRatioFrameLayout;
import com.bralevex.app.widget.LoadingDialog;
import com.bralevex.app.message.model.ChatUser2;
import com.bralevex.app.message.model.ConversationType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.relex.circleindicator.CircleIndicator;

public class FeedDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    public static final String TAG = "FeedDetailActivity";

    /**
     * Static so the nested PhotoPagerAdapter can read it when it builds photo views; set from
     * PhotoRatioPrefs in onCreate and flipped by togglePhotoRatio. At 1.0 views are square, at 1.5
     * they are 1.5 times as wide as tall.
     */
    private static float photoAspectRatio = 1.0f;
    private LoadingDialog progressDialog;
    private ViewPager viewPager;
    private PhotoPagerAdapter pagerAdapter;
    private long feedId;
    private Feed feed;
    /**
     * Raw pager position last selected, in 0..3n-1 for n photos; read when scrolling stops.
     */
    private int currentPage;
    private Call<BaseResponse<Feed>> feedCall;
    private View coverView;
    private PopupWindow popupWindow;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private AddToCartPanel confirmHolder;
    /**
     * One thread, so history inserts run off the main thread in the order they were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_detail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.getting_feed_detail));

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(this);

        photoAspectRatio = PhotoRatioPrefs.getPhotoDisplayRatio(this);
        FixedAspectRatioFrameLayout imageContainer = (FixedAspectRatioFrameLayout) findViewById(R.id.photo_container);
        // A stored ratio of exactly 1.0 makes the container 3:3, any other value 3:2.
        imageContainer.setAspectRatio(3, photoAspectRatio == 1.0f ? 3 : 2);

        // For role 1 the chat and email rows and their dividers are hidden and the buy button is
        // relabelled to create an order.
        if (AccountSession.INSTANCE.getRole() == 1) {
            findViewById(R.id.talk_container).setVisibility(View.GONE);
            findViewById(R.id.divider1).setVisibility(View.GONE);
            findViewById(R.id.send_email_contaner).setVisibility(View.GONE);
            findViewById(R.id.divider2).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.buy)).setText(R.string.order_v2_create_order);
        }

        // Without the extra, feedId stays -1, nothing loads and feed stays null.
        feedId = getIntent().getLongExtra("fid", -1);
        if (feedId != -1) {
            loadFeed();
        }
        // Registers onPhotoSelected with the bus; paired with the unregister in onDestroy.
        BusType.DEFAULT.getBus().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a detail request from loadFeed that is still pending.
        if (feedCall != null) {
            feedCall.cancel();
        }
        feedCall = null;
        viewPager.clearOnPageChangeListeners();
        BusType.DEFAULT.getBus().unregister(this);
        // shutdown still lets a queued history insert run but accepts no new tasks.
        executor.shutdown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feed_detail, menu);
        // For role 0 the report error entry is hidden; the null check covers a menu without that
        // item.
        if (AccountSession.INSTANCE.getRole() == 0) {
            MenuItem menuItem = menu.findItem(R.id.action_report_error);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Up first closes the add-to-cart popup if it is open, the same as back does.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                coverView.startAnimation(fadeOutAnimation);
            } else {
                finish();
            }
            return true;
        } else if (itemId == R.id.share) {
            openContacts();
            return true;
        } else if (itemId == R.id.action_collect) {
            // Switches the stored photo ratio and closes this screen.
            togglePhotoRatio();
            return true;
        } else if (itemId == R.id.action_report_error) {
            openReportError();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // coverView is always set whenever popupWindow is, since showConfirm assigns both in the
        // same block.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            coverView.startAnimation(fadeOutAnimation);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Looping: the adapter holds the n photos three times. When scrolling stops on page 0 the
        // pager jumps without animation to page n, and from the last page (3n-1) to page 2n-1;
        // both pairs show the same photo. With n = 4, page 0 goes to 4 and page 11 goes to 7.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (currentPage == 0) {
                viewPager.setCurrentItem(pagerAdapter.getRealCount(), false);
            } else if (currentPage == pagerAdapter.getCount() - 1) {
                viewPager.setCurrentItem(pagerAdapter.getRealCount() * 2 - 1, false);
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onPhotoSelected(IntValueHolder selectedCover) {
        viewPager.setCurrentItem(selectedCover.value);
    }

    public void addToCart(View view) {
        if (feed != null) {
            // Mode 1 is passed to the panel; showConfirm applies it only when the popup is not
            // already showing.
            showConfirm(view, 1);
        }
    }

    public void buy(View view) {
        if (feed != null) {
            Intent intent = new Intent(this, CreateOrderActivity.class);
            // The whole Feed goes as an extra, which requires Feed to be Serializable or
            // Parcelable.
            intent.putExtra("feed", feed);
            startActivity(intent);
        }
    }

    public void onTalkClicked(View v) {
        // Looks up the chat contact by the session's salesman mail; when there is no match a toast
        // is shown instead.
        ChatUser2 user = ContactCache.INSTANCE.getContactByAccount(AccountSession.INSTANCE.getSalesmanMail());
        if (user != null) {
            Intent intent = new Intent(this, MessageActivity.class);
            intent.putExtra("cid", user.getId());
            // Starts a one-to-one conversation, using the contact id as cid and the C2C code as
            // type.
            intent.putExtra("type", ConversationType.C2C.getCode());
            intent.putExtra("feed", feed);
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.salesman_not_set, Toast.LENGTH_SHORT).show();
        }
    }

    public void onQueryClicked(View v) {
        if (feed == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{AccountSession.INSTANCE.getSalesmanMail()});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.query_email_subject, feed.title, feed.code));
        // The subject is filled from the feed title and code through the format string;
        // message/rfc822 limits the chooser to apps that handle email.
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, getString(R.string.choose_email_client)));
    }

    public void onFavoriteClicked(View v) {
        toggleFavorite();
    }

    private void toggleFavorite() {
        if (feed != null) {
            // The state before the request is captured so the callback applies its opposite even
            // if feed.favorited changes meanwhile.
            final boolean favorited = feed.favorited;
            Call<BaseResponse> call = favorited
                    ? ApiClient.INSTANCE.getFeedApi().removeFavorite(feed.fid)
                    : ApiClient.INSTANCE.getFeedApi().addFavorite(feed.fid);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // Only a successful HTTP status with a successful body flips the icon and
                    // text; any other outcome leaves them as they were and shows a failure toast.
                    if (response.isSuccessful()) {
                        BaseResponse body = response.body();
                        if (body != null && body.isSuccessful()) {
                            // updateFavoriteUi also writes the new state into feed.favorited, so
                            // the next toggle calls the opposite endpoint.
                            updateFavoriteUi(!favorited);
                            // 发求点图片收藏事件
                            BusType.DEFAULT.getBus().post(new FavoriteChangedEvent(feed.fid, !favorited));
                        } else {
                            Toast.makeText(FeedDetailActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    } else {
                        Toast.makeText(FeedDetailActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    Toast.makeText(FeedDetailActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.stackTraceToString(t));
                }
            });
        }
    }

    private void openReportError() {
        if (feed != null) {
            Intent intent = new Intent(this, ReportErrorActivity.class);
            intent.putExtra("feed", feed);
            startActivity(intent);
        }
    }

    private void togglePhotoRatio() {
        String ratioString;
        // Any value other than 1.5, including the starting 1.0, becomes 1.5. The activity finishes
        // afterwards because pager views already built keep the old ratio and the container ratio
        // is only set in onCreate; the toast asks the user to reopen the page.
        if (photoAspectRatio == 1.5f) {
            photoAspectRatio = 1.0f;
            ratioString = "1:1";
        } else {
            photoAspectRatio = 1.5f;
            ratioString = "4:3";
        }
        PhotoRatioPrefs.setPhotoDisplayRatio(this, photoAspectRatio);
        Toast.makeText(this, "已切换到" + ratioString + ", 重新进入该页面以生效配置", Toast.LENGTH_SHORT).show();
        this.finish();
    }

    private void loadFeed() {
        // The dialog is dismissed in both callbacks; a failed or unsuccessful response is only
        // logged, leaving the page empty.
        progressDialog.show();
        feedCall = ApiClient.INSTANCE.getFeedApi().getFeed(feedId);
        feedCall.enqueue(new Callback<BaseResponse<Feed>>() {
            @Override
            public void onResponse(Call<BaseResponse<Feed>> call, Response<BaseResponse<Feed>> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().isSuccessful()) {
                        feed = response.body().value;
                        // Sorted in natural string order, so the URL removed in showFeed is the
                        // smallest one and the history row stores the sorted list.
                        Collections.sort(feed.picUrls);
                        // History is queued before the views are filled and is written on the
                        // executor thread.
                        saveHistoryAsync(feed);
                        showFeed(feed);
                    } else {
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<Feed>> call, Throwable t) {
                progressDialog.dismiss();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void showFeed(Feed feed) {
        // Copies the list so removing the first URL leaves feed.picUrls intact; the remaining URLs
        // drive both the pager and the indicator.
        List<String> list = new ArrayList<>(feed.picUrls);
        list.remove(0);

        pagerAdapter = new PhotoPagerAdapter(this, list, feed.code);
        viewPager.setAdapter(pagerAdapter);
        // count / 3 is n, the first photo of the middle copy, so the user can swipe either way.
        // With one or no remaining URL the adapter count is 0.
        viewPager.setCurrentItem(pagerAdapter.getCount() / 3);
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager, list.size());

        ((TextView) findViewById(R.id.feed_title)).setText(feed.title);
        String category = TextUtils.isEmpty(feed.category) ? getString(R.string.no_category) : feed.category;
        ((TextView) findViewById(R.id.feed_category)).setText(category);
        ((TextView) findViewById(R.id.feed_technique)).setText(feed.technique);
        ((TextView) findViewById(R.id.feed_composition)).setText(feed.composition);
        ((TextView) findViewById(R.id.feed_size)).setText(feed.size);
        ((TextView) findViewById(R.id.feed_code)).setText(feed.code);
        // createTime is treated as epoch milliseconds and formatted in the default locale's date
        // style.
        String createTime = SimpleDateFormat.getDateInstance().format(new Date(feed.createTime));
        ((TextView) findViewById(R.id.feed_create_time)).setText(createTime);
        updateFavoriteUi(feed.favorited);
    }

    private void updateFavoriteUi(boolean favorited) {
        // Keeps the model, the icon and the label in step.
        feed.favorited = favorited;
        ImageView collect = (ImageView) findViewById(R.id.favorite);
        collect.setImageResource(favorited ? R.drawable.ic_favorite_selected : R.drawable.ic_favorite_grey);
        ((TextView) findViewById(R.id.favorite_text)).setText(favorited ? R.string.remove_favorite : R.string.collect);
    }

    private void saveHistoryAsync(Feed feed) {
        // Hands the insert to the single executor thread so the content provider call stays off
        // the main thread.
        executor.execute(() -> saveHistory(feed));
    }

    /**
     * Each call inserts a row with the feed id, the current time in ms and the whole feed as Gson
     * JSON; HistoryAdapter decodes that data column back into a Feed.
     */
    private void saveHistory(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("fid", feed.fid);
        values.put("access_time", new Date().getTime());
        values.put("data", new Gson().toJson(feed));
        getContentResolver().insert(HistoryTable2.uri, values);
    }

    /**
     * Pages photoUrls three times over when there are at least two URLs, otherwise reports 0
     * pages. Views are taken from a stack of destroyed ones before new ones are built, and each
     * carries its raw pager position as its tag.
     */
    private static class PhotoPagerAdapter extends PagerAdapter {
        private Context context;
        private List<String> photoUrls;
        private int photoCount;
        private String code;
        private LinkedList<View> recycledViews = new LinkedList<>();

        public PhotoPagerAdapter(Context context, List<String> urls, String code) {
            this.context = context;
            this.photoUrls = urls;
            if (photoUrls != null && photoUrls.size() > 1) {
                // Example: 4 URLs give 12 pages, mapped back to photos by position % 4.
                photoCount = photoUrls.size() * 3;
            }
            this.code = code;
        }

        @Override
        public int getCount() {
            return photoCount;
        }

        public int getRealCount() {
            return photoUrls != null ? photoUrls.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SimpleDraweeView view;
            // Only newly built views get the click listener, aspect ratio and scale type; recycled
            // views keep theirs.
            if (recycledViews.size() == 0) {
                view = new SimpleDraweeView(context);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view.setAspectRatio(photoAspectRatio);
                view.getHierarchy().setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER_CROP);
                view.setOnClickListener(view1 -> openPhoto(view1));
            } else {
                view = (SimpleDraweeView) recycledViews.pop();
            }
            // The tag is the raw pager position, 0..3n-1, which openPhoto sends as photo_position.
            view.setTag(position);
            String imageUrl = photoUrls.get(toRealPosition(position));
            ImageUtils.loadImage(view, imageUrl);
            container.addView(view);
            return view;
        }

        private int toRealPosition(int position) {
            // Example: with 4 URLs, position 9 maps to photo 1.
            return position % photoUrls.size();
        }

        private void openPhoto(View target) {
            Intent intent = new Intent(context, PhotoViewActivity.class);
            // The cast holds because showFeed builds the list as an ArrayList.
            intent.putStringArrayListExtra("photo_urls", (ArrayList<String>) photoUrls);
            intent.putExtra("photo_position", (int) target.getTag());
            intent.putExtra("code", code);
            context.startActivity(intent);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            // Pushed for reuse by the next instantiateItem; views are never discarded from the
            // stack except by that pop.
            recycledViews.push(view);
        }
    }

    private void showConfirm(View view, int mode) {
        // Built once and reused: the panel is bound to feed only here, and its height is 80% of
        // the root view's height at the first call (a 2000 px root gives 1600 px).
        if (popupWindow == null) {
            View viewHolders = LayoutInflater.from(this).inflate(R.layout.layout_feed_confirm, null);
            popupWindow = new PopupWindow(viewHolders, ViewGroup.LayoutParams.MATCH_PARENT, (int) (findViewById(R.id.root).getHeight() * 0.8));
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            confirmHolder = new AddToCartPanel(viewHolders);
            confirmHolder.bind(feed);
            // The panel's close callback and a tap on the cover both dismiss the popup and fade
            // the cover out.
            confirmHolder.setCloseListener(() -> hidePopup());
            coverView = findViewById(R.id.cover);
            coverView.setOnClickListener(v -> dismissPopup(v));

            fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            // The cover becomes visible when fading in starts and gone only when fading out ends,
            // so it stays on screen through the whole fade-out.
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (animation == fadeInAnimation) {
                        coverView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (animation == fadeOutAnimation) {
                        coverView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            fadeInAnimation.setAnimationListener(animationListener);
            fadeOutAnimation.setAnimationListener(animationListener);
        }

        // A tap while the popup is already showing changes nothing, not even the mode.
        if (!popupWindow.isShowing()) {
            confirmHolder.setMode(mode);
            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
            coverView.startAnimation(fadeInAnimation);
        }
    }

    private void hidePopup() {
        popupWindow.dismiss();
        coverView.startAnimation(fadeOutAnimation);
    }

    /**
     * Takes the tapped view to fit the click listener's shape but works on the coverView field.
     */
    private void dismissPopup(View cover) {
        popupWindow.dismiss();
        coverView.startAnimation(fadeOutAnimation);
    }

    private void openContacts() {
        // Opened from the share menu item; passes the feed and type 1 to the contacts screen.
        Intent intent = new Intent(this, ContactsActivity.class);
        intent.putExtra("feed", feed);
        intent.putExtra("type", 1);
        startActivity(intent);
    }
}

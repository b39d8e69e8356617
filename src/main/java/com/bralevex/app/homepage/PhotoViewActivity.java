/*
 * Shows the photos from the "photo_urls" extra full-screen in a pager that wraps around: the
 * adapter repeats the list three times, and when the pager settles on the first or last page it
 * jumps without animation to the same photo in the middle copy. Each page selection posts the raw
 * pager position on the default bus. Download and share, from the menu or a long press on a photo,
 * both go through downloadOrShare, which uses the action type as the permission request code so
 * onRequestPermissionsResult resumes the right action. Download only starts DownloadService; share
 * also registers a local receiver and opens a share chooser once the "download_completed"
 * broadcast reports the file.
 */
package com.bralevex.app.homepage;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.utils.DownloadService;
import com.bralevex.app.utils.HttpHelper;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;
import com.bralevex.app.widget.UriPhotoView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

public class PhotoViewActivity extends BaseActivity {

    private ViewPager viewPager;
    private PhotoPagerAdapter adapter;

    /**
     * Null when the intent has no "photo_urls" extra; then no pager or dialog is set up and the
     * menu actions are disabled.
     */
    private List<String> photoUrls;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        photoUrls = getIntent().getStringArrayListExtra("photo_urls");
        // Used as a raw pager position, so a value below the list size lands in the first of the
        // three copies.
        int initialPosition = getIntent().getIntExtra("photo_position", 0);

        if (photoUrls != null) {
            viewPager = findViewById(R.id.view_pager);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Kept for onPageScrollStateChanged, which only learns the new scroll state,
                    // not the page.
                    currentPosition = position;
                    // This is the pager position across all three copies, not an index into
                    // photoUrls.
                    BusType.DEFAULT.getBus().post(new IntValueHolder(position));
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // State 0 is the idle state, so the jump waits until the scroll animation has
                    // settled.
                    if (state != 0) {
                        return;
                    }
                    // Once idle at either end, jump back into the middle copy without animation
                    if (currentPosition == 0) {
                        // With 4 photos there are 12 pages: page 0 (photo 0) jumps to page 4,
                        // which also shows photo 0 because 4 % 4 = 0, and page 11 (photo 3) jumps
                        // to page 7, since 7 % 4 = 3.
                        viewPager.setCurrentItem(adapter.getRealCount(), false);
                    } else if (currentPosition == adapter.getCount() - 1) {
                        viewPager.setCurrentItem(adapter.getRealCount() * 2 - 1, false);
                    }
                }
            });
            // The listener above reads adapter only when pager events fire, which happens after
            // setAdapter, so creating the adapter afterwards is fine.
            adapter = new PhotoPagerAdapter(this, photoUrls, longClickListener);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(initialPosition);
            CircleIndicator indicator = findViewById(R.id.indicator);
            // The indicator is given the real photo count, so it shows one dot per photo rather
            // than one per page of the tripled list.
            indicator.setViewPager(viewPager, photoUrls.size());

            loadingDialog = LoadingDialog.createLoadingDialog(this);
            loadingDialog.setMessage(getString(R.string.prepare_share_picture));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
        // Covers a share still waiting for its broadcast; the receiver otherwise removes itself
        // when the first broadcast reaches it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo_view, menu);
        if (photoUrls == null) {
            menu.findItem(R.id.action_download).setEnabled(false);
            menu.findItem(R.id.action_share).setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_download:
                downloadOrShare(0);
                return true;
            case R.id.action_share:
                downloadOrShare(1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Type 0 means download and 1 means share; the same value is the permission request code,
     * which is how onRequestPermissionsResult picks the action again.
     */
    private void downloadOrShare(int type) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (type == 0) {
                downloadPhoto();
            } else {
                sharePhoto();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 0 resumes a download and any other code a share; an empty result, as from a
        // cancelled request, shows the permission tip.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 0) {
                downloadPhoto();
            } else {
                sharePhoto();
            }
        } else {
            Toast.makeText(this, R.string.download_permission_tips, Toast.LENGTH_SHORT).show();
        }
    }

    private void downloadPhoto() {
        Intent intent = new Intent(this, DownloadService.class);
        // The pager item is mapped back to a list index with a modulo, e.g. 4 photos and item 9
        // give photoUrls[1].
        String url = photoUrls.get(viewPager.getCurrentItem() % adapter.getRealCount());
        intent.putExtra("download_url", url);
        // The file name comes from the URL's "f" query parameter and is null when the URL has no
        // parsable query.
        intent.putExtra("download_file_name", getFileName(url));
        intent.putExtra("extra_info", getIntent().getStringExtra("code"));
        startService(intent);
    }

    private void sharePhoto() {
        loadingDialog.show();
        IntentFilter filter = new IntentFilter("download_completed");
        filter.addAction("downloading");
        // The receiver is registered before the service starts, so a quick completion broadcast
        // cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);

        Intent intent = new Intent(this, DownloadService.class);
        String url = photoUrls.get(viewPager.getCurrentItem() % adapter.getRealCount());
        intent.putExtra("download_url", url);
        intent.putExtra("download_file_name", getFileName(url));
        intent.putExtra("extra_info", getIntent().getStringExtra("code"));
        // Unlike downloadPhoto, these extras turn off the progress display, set
        // download_even_exists to false and point the download at a "share" folder in the external
        // cache directory.
        intent.putExtra("show_progress", false);
        intent.putExtra("download_even_exists", false);
        intent.putExtra("download_dir", new File(getExternalCacheDir(), "share").getAbsolutePath());
        startService(intent);
    }

    private String getFileName(String url) {
        Map<String, String> params = HttpHelper.parseQuery(url);
        if (params != null) {
            return params.get("f");
        }
        return null;
    }

    /**
     * Last page reported by onPageSelected, read when the scroll state becomes idle.
     */
    private int currentPosition;
    /**
     * Handles one share request: either action unregisters the receiver and closes the loading
     * dialog, so a later share must register it again.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("download_completed".equals(action)) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

                boolean success = intent.getBooleanExtra("download_succeeded", false);
                String path = intent.getStringExtra("download_path");
                File file = new File(path);

                loadingDialog.dismiss();

                // Both the success flag and the file's presence are required before the file's Uri
                // is offered to a share chooser as a JPEG stream.
                if (success && file.exists()) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    Uri fileUri = ImageUtils.getFileUri(context, file);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    shareIntent.setType("image/jpeg");
                    startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.share)));
                } else {
                    Toast.makeText(context, R.string.prepare_share_picture_failed, Toast.LENGTH_SHORT).show();
                }
            } else if ("downloading".equals(action)) {
                // A "downloading" broadcast ends the request with a toast instead of a share
                // sheet.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                loadingDialog.dismiss();
                Toast.makeText(context, R.string.shared_picture_is_downloading, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Bound to this activity and given to the adapter, so every page view reports long presses
     * here.
     */
    private View.OnLongClickListener longClickListener = this::onPhotoLongClicked;

    private boolean onPhotoLongClicked(View v) {
        String[] items = new String[]{v.getContext().getString(R.string.download),
                v.getContext().getString(R.string.share)};
        // Dialog items are in the same order as the type codes, 0 download and 1 share.
        new AlertDialog.Builder(v.getContext()).setItems(items, (dialog, which) -> {
            switch (which) {
                case 0:
                    downloadOrShare(0);
                    break;
                case 1:
                    downloadOrShare(1);
                    break;
                default:
                    break;
            }
        }).show();
        // Returning true consumes the long press so no other click handling follows.
        return true;
    }

    /**
     * Pages repeat the URL list three times to allow wrapping, and page views are recycled instead
     * of recreated.
     */
    private static class PhotoPagerAdapter extends PagerAdapter {

        private Context context;
        private List<String> urls;
        /**
         * Used as a stack: destroyItem pushes and instantiateItem pops, so the most recently
         * removed view is reused first.
         */
        private LinkedList<View> recycledViews = new LinkedList<>();
        private View.OnLongClickListener longClickListener;
        /**
         * Three times the list size when there are at least two URLs; otherwise it keeps its
         * default of 0.
         */
        private int count;

        public PhotoPagerAdapter(Context context, List<String> urls, View.OnLongClickListener longClickListener) {
            this.context = context;
            this.urls = urls;
            // Three copies of the list so the pager can wrap around in both directions
            if (this.urls != null && this.urls.size() > 1) {
                count = this.urls.size() * 3;
            }
            this.longClickListener = longClickListener;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            UriPhotoView photoView;
            if (recycledViews.size() == 0) {
                photoView = new UriPhotoView(context);
                // The listener and layout params are set only on new views; recycled views keep
                // what they were given when created.
                photoView.setOnLongClickListener(longClickListener);
                photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                photoView = (UriPhotoView) recycledViews.pop();
            }
            // Any page position is mapped into the list, so all three copies of a photo load the
            // same URL.
            photoView.setPhotoUri(Uri.parse(urls.get(getRealPosition(position))));
            container.addView(photoView);
            return photoView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // Removes the page and keeps its view for reuse
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            // The view is kept for the next instantiateItem rather than dropped.
            recycledViews.push(view);
        }

        @Override
        public int getCount() {
            return count;
        }

        public int getRealCount() {
            // Number of distinct photos, which the activity uses for the wrap-around jumps and for
            // mapping pages back to URLs.
            return urls != null ? urls.size() : 0;
        }

        /**
         * Example: 4 URLs and position 10 give 10 % 4 = 2, the third photo.
         */
        private int getRealPosition(int position) {
            return position % urls.size();
        }
    }

}

/*
 * Supplies ViewPager pages for a list of feeds, building each page from a pooled holder so that
 * views from destroyed pages are reused instead of being inflated again. instantiateItem returns
 * the holder as the page key, and isViewFromObject matches it by its root view. Because
 * getItemPosition always answers POSITION_NONE, each notifyDataSetChanged from setFeeds makes the
 * pager destroy and rebuild every page from the new list. Clicks go to the same item and favorite
 * callback types the list adapter uses.
 */
package com.bralevex.app.homepage;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.feed.Feed;

import java.util.LinkedList;
import java.util.List;

public class FeedPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * Keeps the caller's list itself rather than a copy; null means no pages.
     */
    private List<Feed> feeds;
    private FeedListAdapter.OnItemClickListener itemClickCallback;
    private FeedListAdapter.OnFavoriteClickListener favoriteClickCallback;

    public FeedPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return feeds != null ? feeds.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((PagerViewHolder) object).root;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickCallback != null) {
                itemClickCallback.onItemClick((Feed) v.getTag());
            }
        }
    };

    private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (favoriteClickCallback != null) {
                favoriteClickCallback.onFavoriteClick((Feed) v.getTag());
            }
        }
    };

    // Holders of destroyed pages, reused by instantiateItem
    private LinkedList<PagerViewHolder> recycledHolders = new LinkedList<>();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PagerViewHolder holder;
        // With an empty pool a fresh page is inflated; otherwise the oldest pooled holder is taken
        // and fully rebound below.
        if (recycledHolders.size() == 0) {
            holder = new PagerViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.list_item_home_page_category, null),
                    itemClickListener,
                    favoriteClickListener);
        } else {
            holder = recycledHolders.removeFirst();
        }

        Feed feed = feeds.get(position);
        holder.root.setVisibility(View.VISIBLE);
        ImageUtils.loadImage(holder.image, feed.picUrl);
        // Tags are set on each bind because the shared listeners read the feed from them.
        holder.image.setTag(feed);
        holder.favorite.setImageResource(feed.favorited ? R.drawable.ic_favorite_selected : R.drawable.ic_favorite);
        holder.favorite.setTag(feed);
        holder.error.setVisibility(feed.hasError ? View.VISIBLE : View.GONE);
        holder.title.setText(feed.title);
        holder.code.setText(feed.code);

        container.addView(holder.root);
        return holder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PagerViewHolder holder = (PagerViewHolder) object;
        container.removeView(holder.root);
        // The holder returns to the pool only after its root is detached, so it can be added to a
        // container again.
        recycledHolders.add(holder);
    }

    public void setFeeds(List<Feed> feeds) {
        this.feeds = feeds;
        notifyDataSetChanged();
    }

    public void setItemClickCallback(FeedListAdapter.OnItemClickListener callback) {
        itemClickCallback = callback;
    }

    public void setFavoriteClickCallback(FeedListAdapter.OnFavoriteClickListener callback) {
        favoriteClickCallback = callback;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes every page count as gone on each data change, so instantiateItem rebinds all of
        // them.
        return POSITION_NONE;
    }

    private static class PagerViewHolder {
        public View root;
        public SimpleDraweeView image;
        public ImageView favorite;
        public ImageView error;
        public TextView title;
        public TextView code;

        public PagerViewHolder(View root,
                               View.OnClickListener itemClickListener,
                               View.OnClickListener favoriteClickListener) {
            this.root = root;

            image = (SimpleDraweeView) root.findViewById(R.id.image);
            int screenWidth = image.getContext().getResources().getDisplayMetrics().widthPixels;
            int margin = image.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_horizontal_margin);
            // The page image takes half the screen width after three margins, e.g. (1080 − 3 × 24)
            // / 2 = 504 px, and the title below is given the same width.
            image.getLayoutParams().width = (screenWidth - margin * 3) / 2;
            image.setOnClickListener(itemClickListener);

            favorite = (ImageView) root.findViewById(R.id.favorite);
            favorite.setOnClickListener(favoriteClickListener);

            error = (ImageView) root.findViewById(R.id.error);

            title = (TextView) root.findViewById(R.id.title);
            title.getLayoutParams().width = image.getLayoutParams().width;

            code = (TextView) root.findViewById(R.id.code);
        }
    }
}

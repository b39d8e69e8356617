/*
 * Feeds a RecyclerView from a private list of Feed objects that is deduplicated and sorted, using
 * one of two item layouts chosen when the adapter is built. Every position reports the same view
 * type, so all rows share one layout. Shared click listeners read the Feed that bindViewHolder
 * stores in each view's tag and pass it to the registered callbacks. The create-time helpers
 * expose the first and last items as paging cursors. findFeed hands out the stored objects
 * themselves, so callers can change a flag and then notify.
 */
package com.bralevex.app.homepage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.feed.Feed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class FeedListAdapter extends RecyclerView.Adapter {

    /**
     * Holds one row's views; the two click listeners are shared by all holders and rely on the
     * view tags set while binding.
     */
    public static class FeedViewHolder extends RecyclerView.ViewHolder {

        public View root;
        public SimpleDraweeView image;
        public ImageView favorite;
        public ImageView error;
        public TextView title;
        public TextView code;

        public FeedViewHolder(View root, View.OnClickListener itemClickListener, View.OnClickListener favoriteClickListener) {
            super(root);

            this.root = root;

            image = (SimpleDraweeView) root.findViewById(R.id.image);
            float cornerRadius = root.getContext().getResources().getDimension(R.dimen.image_rounded_corner_radius);
            // Round only the top corners of the image
            com.facebook.drawee.generic.RoundingParams roundingParams = com.facebook.drawee.generic.RoundingParams.fromCornersRadii(cornerRadius, cornerRadius, 0f, 0f);
            image.getHierarchy().setRoundingParams(roundingParams);
            image.setOnClickListener(itemClickListener);

            favorite = (ImageView) root.findViewById(R.id.favorite);
            favorite.setOnClickListener(favoriteClickListener);

            error = (ImageView) root.findViewById(R.id.error);

            title = (TextView) root.findViewById(R.id.title);
            code = (TextView) root.findViewById(R.id.code);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFeedViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FeedViewHolder) holder, position);
    }

    public static interface OnItemClickListener {
        public void onItemClick(Feed feed);
    }

    public static interface OnFavoriteClickListener {
        public void onFavoriteClick(Feed feed);
    }

    private Context context;
    private List<Feed> feeds;
    /**
     * Returned as the view type for every position: 1 inflates list_item_style_2, and any other
     * value inflates list_item_style_1.
     */
    private int style;
    /**
     * Extra top padding for the first row; at 0, bindViewHolder leaves every item's top padding as
     * its layout sets it.
     */
    private int topPadding;
    private OnItemClickListener itemClickCallback;
    private OnFavoriteClickListener favoriteClickCallback;

    public FeedListAdapter(Context context) {
        this.context = context;
        feeds = new ArrayList<>();
        style = 0;
        topPadding = 0;
    }

    public FeedListAdapter(Context context, int style) {
        this(context);
        this.style = style;
    }

    @Override
    public int getItemViewType(int position) {
        return style;
    }

    /**
     * Reads the Feed from the clicked view's tag, so that tag must have been set by
     * bindViewHolder; without a callback the click is dropped.
     */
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

    public FeedViewHolder createFeedViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_style_2, null);
                return new FeedViewHolder(view, itemClickListener, favoriteClickListener);
            case 0:
            default:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_style_1, null);
                return new FeedViewHolder(view, itemClickListener, favoriteClickListener);
        }
    }

    public void bindViewHolder(FeedViewHolder holder, int position) {
        Feed feed = feeds.get(position);

        // Style 0 stretches the image across the screen minus one margin on each side, e.g. a 1080
        // px screen with a 24 px margin gives 1080 − 48 = 1032 px.
        if (getItemViewType(position) == 0) {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int margin = context.getResources().getDimensionPixelSize(R.dimen.list_item_horizontal_margin);
            holder.image.getLayoutParams().width = (screenWidth - margin * 2);
        }

        // Only the items of the first row get the top padding
        if (topPadding > 0) {
            int style = getItemViewType(position);
            // For style 1 the first row is positions 0 and 1, and for style 0 it is only position
            // 0; every other position has its top padding set back to 0, because a reused holder
            // may still carry padding from an earlier first-row bind.
            if ((style == 0 && position == 0)
                    || (style == 1 && (position == 0 || position == 1))) {
                holder.root.setPadding(holder.root.getPaddingLeft(), topPadding, holder.root.getPaddingRight(), holder.root.getPaddingBottom());
            } else {
                holder.root.setPadding(holder.root.getPaddingLeft(), 0, holder.root.getPaddingRight(), holder.root.getPaddingBottom());
            }
        }

        ImageUtils.loadImage(holder.image, feed.picUrl);
        // Tags are refreshed on every bind so the shared listeners report this position's feed and
        // not the one the holder last showed.
        holder.image.setTag(feed);
        holder.favorite.setImageResource(feed.favorited ? R.drawable.ic_favorite_selected : R.drawable.ic_favorite_grey);
        holder.favorite.setTag(feed);
        holder.error.setVisibility(feed.hasError ? View.VISIBLE : View.GONE);
        holder.title.setText(feed.title);
        holder.code.setText(feed.code);
    }

    @Override
    public int getItemCount() {
        if (feeds != null) {
            return feeds.size();
        } else {
            return 0;
        }
    }

    /**
     * Replaces the list and always deduplicates and sorts it.
     */
    public void setFeeds(List<Feed> feeds) {
        replaceFeeds(feeds, true);
    }

    /**
     * A null list is ignored and the current items stay; otherwise the elements are copied into
     * the adapter's own list, and with sort false they keep the caller's order.
     */
    public void replaceFeeds(List<Feed> feeds, boolean sort) {
        if (feeds == null) {
            return;
        }

        this.feeds.clear();
        this.feeds.addAll(feeds);
        if (sort) {
            this.feeds = sortFeeds(this.feeds);
        }
        notifyDataSetChanged();
    }

    /**
     * New items are merged with the old ones, then duplicates are dropped and the whole list is
     * sorted again, so where an appended feed ends up depends on its ordering and not on when it
     * arrived.
     */
    public void appendFeeds(List<Feed> feeds) {
        this.feeds.addAll(feeds);
        this.feeds = sortFeeds(this.feeds);
        notifyDataSetChanged();
    }

    /**
     * Linear search by id that returns the stored object itself, or null when no item has that id.
     */
    public Feed findFeed(long feedId) {
        for (Feed feed : feeds) {
            if (feed.fid == feedId) {
                return feed;
            }
        }
        return null;
    }

    /**
     * Returns 0 for an empty list; otherwise the createTime of position 0 in the current order.
     */
    public long getFirstCreateTime() {
        if (feeds.size() == 0) {
            return 0;
        } else {
            return feeds.get(0).createTime;
        }
    }

    public long getLastCreateTime() {
        if (feeds.size() == 0) {
            return 0;
        } else {
            return feeds.get(feeds.size() - 1).createTime;
        }
    }

    public void setItemClickListener(OnItemClickListener callback) {
        itemClickCallback = callback;
    }

    public void setFavoriteClickListener(OnFavoriteClickListener callback) {
        favoriteClickCallback = callback;
    }

    public void setTopPadding(int padding) {
        topPadding = padding;
    }

    // Drops duplicates and sorts the remaining feeds
    private List<Feed> sortFeeds(List<Feed> feeds) {
        // Duplicates are judged by Feed's equals and hashCode, and the order comes from Feed's own
        // compareTo; the HashSet step discards the incoming order before sorting.
        List<Feed> newList = new ArrayList<>(new HashSet<>(feeds));
        Collections.sort(newList);
        return newList;
    }

}

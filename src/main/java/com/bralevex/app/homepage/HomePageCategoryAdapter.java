/*
 * Feeds a ListView in which each row shows one home page category: its title, a show-all link and
 * a horizontal ViewPager of feed cards. Rows are recycled through a holder kept in the view's tag.
 * The holder builds the pager and its FeedPagerAdapter once and captures the feed and favorite
 * listeners at that point, so those two setters must be called before the first row is created.
 * The show-all listener is shared by all rows and reads the category from the tapped view's tag.
 * findFeedById lets the owner find a feed object across all categories and change it in place.
 */
package com.bralevex.app.homepage;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralevex.app.R;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.webservice.feed.FeedCategory;
import com.bralevex.app.webservice.feed.HomePageCategory;

import java.util.List;

public class HomePageCategoryAdapter extends BaseAdapter {

    private Context context;
    private FeedListAdapter.OnItemClickListener feedListener;
    private FeedListAdapter.OnFavoriteClickListener itemListener;
    private OnCategoryClickListener categoryClickListener;
    /**
     * Null until setCategories is called; getCount and getItem treat null as empty, so no rows are
     * requested then.
     */
    private List<HomePageCategory> categories;

    public HomePageCategoryAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return categories != null ? categories.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (categories != null && position >= 0 && position < categories.size())
                ? categories.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_home_page, null);
            holder = new CategoryViewHolder(convertView, feedListener, itemListener, showAllClickListener);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }

        // Only the first row is padded by the search bar height; other rows are reset to zero
        // because a recycled view may have been row 0.
        if (position == 0) {
            holder.rootView.setPadding(
                    0,
                    context.getResources().getDimensionPixelSize(
                            R.dimen.search_bar_size),
                    0,
                    0);
        } else {
            holder.rootView.setPadding(0, 0, 0, 0);
        }
        HomePageCategory categoryItem = categories.get(position);
        holder.titleView.setText(categoryItem.category.title);
        // The tag lets the shared show-all listener tell which category was tapped.
        holder.showAllView.setTag(categoryItem.category);
        // Recycled rows keep their pager adapter and just receive the new feed list.
        holder.cardAdapter.setFeeds(categoryItem.pList);

        return convertView;
    }

    public void setCategories(List<HomePageCategory> categories) {
        this.categories = categories;
        // The list is kept by reference; later changes to it show up after the next
        // notifyDataSetChanged.
        notifyDataSetChanged();
    }

    /**
     * Searches every feed in every category in turn and returns the first with that id, or null if
     * there is none or no categories are set. The returned object is the one the rows display, so
     * changing it and notifying updates the row.
     */
    public Feed findFeedById(long fid) {
        if (categories != null) {
            for (HomePageCategory category : categories) {
                for (Feed feed : category.pList) {
                    if (feed.fid == fid) {
                        return feed;
                    }
                }
            }
        }
        return null;
    }

    public void setFeedListener(FeedListAdapter.OnItemClickListener feedListener) {
        this.feedListener = feedListener;
    }

    public void setItemListener(FeedListAdapter.OnFavoriteClickListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setCategoryClickListener(OnCategoryClickListener categoryClickListener) {
        this.categoryClickListener = categoryClickListener;
    }

    private View.OnClickListener showAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (categoryClickListener != null) {
                // Reads the FeedCategory stored by getView; clicks made before a listener is set
                // are ignored.
                categoryClickListener.onCategoryClick(((FeedCategory) v.getTag()).id);
            }
        }
    };

    private static class CategoryViewHolder {

        public View rootView;
        public TextView titleView;
        public TextView showAllView;
        public ViewPager pager;
        public FeedPagerAdapter cardAdapter;

        public CategoryViewHolder(
                View rootView,
                FeedListAdapter.OnItemClickListener feedListener,
                FeedListAdapter.OnFavoriteClickListener itemListener,
                View.OnClickListener showAllClickListener) {
            this.rootView = rootView;
            titleView = rootView.findViewById(R.id.category_title);
            showAllView = rootView.findViewById(R.id.category_show_all);
            showAllView.setOnClickListener(showAllClickListener);
            pager = rootView.findViewById(R.id.view_pager);

            // Example: a 1080 px screen, a 30 px list_item_horizontal_margin and a 40 px
            // home_page_item_margin give itemWidth (1080 - 90) / 2 = 495 and paddingLeft 1080 -
            // 495 - 40 = 545, so pages overlap by 545 px.
            int screenWidth = pager.getContext().getResources().getDisplayMetrics().widthPixels;
            int feedItemWidth = pager.getContext().getResources().getDimensionPixelSize(
                    R.dimen.home_page_item_margin);
            int listItemMargin = pager.getContext().getResources().getDimensionPixelSize(
                    R.dimen.list_item_horizontal_margin);

            int itemWidth = (screenWidth - 3 * listItemMargin) / 2;
            int paddingLeft = screenWidth - itemWidth - feedItemWidth;

            // A negative page margin lets neighbouring pages show beside the current one.
            pager.setPageMargin(-paddingLeft);
            // Keeps three pages alive on each side, so the neighbours drawn in the overlap already
            // exist.
            pager.setOffscreenPageLimit(3);
            cardAdapter = new FeedPagerAdapter(pager.getContext());
            cardAdapter.setItemClickCallback(feedListener);
            cardAdapter.setFavoriteClickCallback(itemListener);
            pager.setAdapter(cardAdapter);
        }
    }

    /**
     * Receives the id of a category when its show-all link is tapped.
     */
    public interface OnCategoryClickListener {
        /**
         * @param categoryId the category id.
         */
        public void onCategoryClick(int categoryId);
    }
}

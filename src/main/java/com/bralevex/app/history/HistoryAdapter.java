/*
 * Backs the history grid with a cursor whose data column holds each feed as JSON. Rows are decoded
 * with Gson at bind time, and the decoded Feed is stored as the image view's tag so one shared
 * click listener can hand it to the OnFeedClickListener. The adapter owns the cursor it holds: it
 * closes a replaced one, and closeCursor closes the last one.
 */
package com.bralevex.app.history;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.bralevex.app.R;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.feed.Feed;

public class HistoryAdapter extends RecyclerView.Adapter{
    private Context context;
    private Cursor cursor;
    private OnFeedClickListener listener;
    /**
     * Only the image view gets this listener, so taps on the title or code do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onFeedClick((Feed) v.getTag());
            }
        }
    };
    private Gson gson = new Gson();

    public HistoryAdapter(Context context) {
        this.context = context;
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout params declared on the item layout's root are not
        // applied.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_style_2, null);
        return new FeedViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cursor must be positioned first; each bind decodes the JSON again, with nothing
        // cached between binds.
        cursor.moveToPosition(position);
        String json = cursor.getString(cursor.getColumnIndex("data"));
        Feed feed = gson.fromJson(json, Feed.class);

        ImageUtils.loadImage(((FeedViewHolder)holder).imageView, feed.picUrl);
        ((FeedViewHolder) holder).imageView.setTag(feed);
        ((FeedViewHolder) holder).titleView.setText(feed.title);
        ((FeedViewHolder) holder).codeView.setText(feed.code);
    }

    @Override
    public int getItemCount() {
        // Reports no items until the first load arrives or after closeCursor.
        return cursor == null ? 0 : cursor.getCount();
    }

    public void setItemClickListener(OnFeedClickListener listener) {
        this.listener = listener;
    }

    public void setCursor(Cursor cursor) {
        // Passing the current cursor again does nothing, which keeps it from being closed while
        // still in use.
        if (cursor != this.cursor) {
            if (this.cursor != null) {
                this.cursor.close();
                this.cursor = null;
            }
            this.cursor = cursor;
            notifyDataSetChanged();
        }
    }

    /**
     * A second call does nothing because the field is cleared after closing.
     */
    public void closeCursor() {
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }
    }

    public static class FeedViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView imageView;
        public TextView titleView;
        public TextView codeView;

        public FeedViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.image);
            imageView.setOnClickListener(clickListener);
            titleView = (TextView) itemView.findViewById(R.id.title);
            codeView = (TextView) itemView.findViewById(R.id.code);
        }

    }

    public interface OnFeedClickListener {
        void onFeedClick(Feed feed);
    }
}

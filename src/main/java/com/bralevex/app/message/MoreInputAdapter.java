/*
 * Feeds a list or grid of extra input actions. It shows a fixed icon and label for positions 0 to
 * 2 and reports taps by position to an ItemClickListener. getView inflates a row once, stores a
 * ViewHolder in the view's tag and attaches one shared click listener. Each later bind only
 * updates the holder's position, which the click handler reads back from the tag.
 */
package com.bralevex.app.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevex.app.R;

public class MoreInputAdapter extends BaseAdapter {
    private ItemClickListener listener;
    private Context context;
    /**
     * Number of cells reported by getCount; the caller sets it without regard to the three
     * positions getView knows how to label.
     */
    private int itemCount;

    public MoreInputAdapter(Context context, int itemCount,ItemClickListener listener) {
        this.context = context;
        this.itemCount = itemCount;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Object getItem(int position) {
        // The item is the position itself, boxed as an Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_more_input, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            // The click listener is set only at inflation and recycled views keep it. It still
            // reports the right item because position is refreshed on every bind.
            convertView.setOnClickListener(clickListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.position = position;
        // 0 is photo, 1 is camera and 2 is video; a position above 2 sets neither icon nor text.
        switch (position) {
            case 0:
                holder.icon.setImageResource(R.drawable.selector_more_input_image);
                holder.text.setText(R.string.more_input_photo);
                break;
            case 1:
                holder.icon.setImageResource(R.drawable.selector_more_input_camera);
                holder.text.setText(R.string.more_input_camera);
                break;
            case 2:
                holder.icon.setImageResource(R.drawable.selector_more_input_video);
                holder.text.setText(R.string.more_input_video);
                break;
        }

        return convertView;
    }

    private View.OnClickListener clickListener = view -> handleItemClick(view);

    private void handleItemClick(View view) {
        // Without a listener, taps are ignored.
        if (listener != null) {
            ViewHolder holder = (ViewHolder) view.getTag();
            listener.onItemClicked(holder.position);
        }
    }

    private static class ViewHolder {
        public ImageView icon;
        public TextView text;
        public int position;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            text = view.findViewById(R.id.text);
        }
    }

    public interface ItemClickListener {
        void onItemClicked(int position);
    }
}

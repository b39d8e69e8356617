/*
 * Shows the goods being ordered as rows with an image, title, code and a count that minus and plus
 * buttons change in place. getView tags each row's two buttons with that row's Goods object, so
 * the two shared click listeners edit the Goods count directly, then report the new total through
 * OnTotalChangedListener and refresh the list. setGoods stores the caller's list by reference, so
 * count edits are also visible to whoever owns that list. getCountById and getTotalCount read the
 * counts back for submitting and for the total label.
 */
package com.bralevex.app.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.order.Goods;

import java.util.List;

public class GoodsAdapter extends BaseAdapter {

    // The count of a goods item never drops below one.
    private View.OnClickListener minusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Goods goods = (Goods) v.getTag();
            // The Goods comes from the button tag set in getView. With count 2 a tap lowers it to
            // 1; with count 1 only the toast shows and nothing is recomputed or redrawn.
            if (goods.count == 1) {
                Toast.makeText(context, R.string.reach_the_least_bought_count, Toast.LENGTH_SHORT).show();
            } else {
                goods.count--;
                if (listener != null) {
                    // The total is recomputed over every item rather than adjusted by one, so it
                    // always matches the current counts.
                    listener.onTotalChanged(getTotalCount());
                }
                notifyDataSetChanged();
            }
        }
    };

    /**
     * There is no upper bound here; each tap adds one and then refreshes the same way as the minus
     * button.
     */
    private View.OnClickListener plusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Goods goods = (Goods) v.getTag();
            goods.count++;
            if (listener != null) {
                listener.onTotalChanged(getTotalCount());
            }
            notifyDataSetChanged();
        }
    };

    private Context context;
    private List<Goods> goods;

    /**
     * Optional; while it is null, count changes only redraw the rows.
     */
    private OnTotalChangedListener listener;

    public GoodsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty list rather than an error.
        return goods == null ? 0 : goods.size();
    }

    @Override
    public Object getItem(int position) {
        return goods == null ? null : goods.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // View-holder pattern: the views are looked up and the shared listeners attached only once
        // per inflated row; recycled rows reuse the holder stored in the view tag.
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.list_item_confirm_order, null);
            holder.image = (SimpleDraweeView) view.findViewById(R.id.goods_image);
            holder.title = (TextView) view.findViewById(R.id.goods_title);
            holder.code = (TextView) view.findViewById(R.id.goods_code);
            holder.minusButton = (ImageView) view.findViewById(R.id.goods_count_minus);
            holder.minusButton.setOnClickListener(minusListener);
            holder.countText = (TextView) view.findViewById(R.id.goods_count);
            holder.plusButton = (ImageView) view.findViewById(R.id.goods_count_plus);
            holder.plusButton.setOnClickListener(plusListener);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        Goods item = goods.get(position);
        ImageUtils.loadImage(holder.image, item.picUrl);
        holder.title.setText(item.title);
        holder.code.setText(item.code);
        holder.countText.setText(String.valueOf(item.count));
        // The tags are reset on every bind because a recycled row may now show a different item;
        // otherwise a tap would change the previous item's count.
        holder.minusButton.setTag(item);
        holder.plusButton.setTag(item);

        return view;
    }

    public void setGoods(List<Goods> goods) {
        this.goods = goods;
        notifyDataSetChanged();
    }

    /**
     * Returns the count of the first item whose id matches, or -1 when the list is null or no item
     * has that id.
     */
    public int getCountById(long id) {
        if (goods != null) {
            for (Goods goods : this.goods) {
                if (goods.id == id) {
                    return goods.count;
                }
            }
        }

        return -1;
    }

    /**
     * Sums the counts of all items, e.g. counts 2 and 3 give 5; a null list gives 0.
     */
    public int getTotalCount() {
        if (goods != null) {
            int count = 0;
            for (Goods goods : this.goods) {
                count += goods.count;
            }
            return count;
        }

        return 0;
    }

    public void setOnTotalChangedListener(OnTotalChangedListener listener) {
        this.listener = listener;
    }

    private static class ViewHolder {
        public SimpleDraweeView image;
        public TextView title;
        public TextView code;
        public ImageView minusButton;
        public TextView countText;
        public ImageView plusButton;
    }

    public interface OnTotalChangedListener {
        void onTotalChanged(int totalCount);
    }
}

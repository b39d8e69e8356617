/*
 * Binds a list of orders to list rows, choosing a single-goods or multi-goods row layout by how
 * many goods each order has. getView fills each row by account role and order state, tagging the
 * row container with the order id and each action button with an id and action-code Pair. One
 * shared click listener reads those tags back and forwards them to the registered
 * OrderActionListener. setOrders swaps the list and refreshes the view, while addOrder and clear
 * change the list without notifying, so callers must call notifyDataSetChanged afterwards.
 */
package com.bralevex.app.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.utils.Pair;
import com.bralevex.app.webservice.order.Goods;
import com.bralevex.app.webservice.order.Order;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderListAdapter extends BaseAdapter {

    /**
     * Receives row clicks with the order id, and button clicks with the order id plus an action
     * code as assigned in getView: 0 cancel order, 1 buy again, 2 deliver, 3 confirm delivery, 4
     * view logistics.
     */
    public interface OrderActionListener {
        public void onOrderClicked(long oid);
        public void onOrderButtonClicked(long oid, int buttonId);
    }

    private Context context;
    private List<Order> orders;
    private OrderActionListener listener;
    /**
     * Medium date with short time in the default locale, shared by every row.
     */
    private DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);

    /**
     * Shared by the row container and all three buttons of every row. A Pair tag means a button
     * was pressed and a Long tag means the row itself; clicks are dropped while no listener is set
     * or the view has no tag yet.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();

            if (listener != null && tag != null) {
                if (tag instanceof Pair) {
                    Pair<Long, Integer> pair = (Pair<Long, Integer>) tag;
                    listener.onOrderButtonClicked(pair.first, pair.second);
                } else if (tag instanceof Long) {
                    listener.onOrderClicked((Long)tag);
                }
            }
        }
    };

    /**
     * Caches a row's child views once per inflated row so recycled rows skip the lookups, and
     * attaches the shared click listener to the container and the three buttons.
     */
    public static class OrderViewHolder {
        public View container;
        public TextView orderTime;
        public TextView orderState;

        /**
         * getView touches goodsImage, goodsTitle and goodsCode only for type 0 rows and
         * goodsImagesContainer only for type 1 rows.
         */
        public SimpleDraweeView goodsImage;
        public LinearLayout goodsImagesContainer;
        public TextView goodsTitle;
        public TextView goodsCode;
        public TextView buyerAccount;
        public TextView goodsCount;
        public View divider;

        public View buttonContainer;
        public TextView button1;
        public TextView button2;
        public TextView button3;

        public OrderViewHolder(View view, View.OnClickListener clickListener) {
            container = view.findViewById(R.id.order_container);
            container.setOnClickListener(clickListener);

            orderTime = (TextView)view.findViewById(R.id.order_time);
            orderState = (TextView)view.findViewById(R.id.order_state);

            goodsImage = (SimpleDraweeView)view.findViewById(R.id.goods_image);
            goodsImagesContainer = (LinearLayout)view.findViewById(R.id.goods_images_container);
            goodsTitle = (TextView)view.findViewById(R.id.goods_title);
            goodsCode = (TextView)view.findViewById(R.id.goods_code);
            buyerAccount = (TextView)view.findViewById(R.id.buyer_account);
            goodsCount = (TextView)view.findViewById(R.id.goods_count);
            divider = view.findViewById(R.id.divider);

            buttonContainer = view.findViewById(R.id.button_container);
            button1 = (TextView)view.findViewById(R.id.button1);
            button1.setOnClickListener(clickListener);
            button2 = (TextView)view.findViewById(R.id.button2);
            button2.setOnClickListener(clickListener);
            button3 = (TextView)view.findViewById(R.id.button3);
            button3.setOnClickListener(clickListener);
        }
    }

    public OrderListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so the ListView recycles a row only
        // into an order that uses the same layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Order order = orders.get(position);
        // An order with zero or one goods gets type 0 and the single-goods layout; two or more,
        // say three, gives type 1. Only called for positions below getCount, which is 0 while
        // orders is null.
        return order.goods.size() <= 1 ? 0 : 1;
    }

    @Override
    public int getCount() {
        return orders == null ? 0 : orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders == null ? null : orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The order id doubles as the row id.
        return orders == null ? 0l : orders.get(position).oid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        OrderViewHolder holder;

        // A new row inflates the layout for its view type and keeps its holder in the row's tag; a
        // recycled row reuses that holder, which works because the ListView hands back only rows
        // of the same type.
        if (convertView == null) {
            if (getItemViewType(position) == 0) {
                itemView = LayoutInflater.from(context).inflate(R.layout.list_item_order_single_goods, null);
            } else {
                itemView = LayoutInflater.from(context).inflate(R.layout.list_item_order_multiple_goods, null);
            }

            holder = new OrderViewHolder(itemView, clickListener);
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (OrderViewHolder) convertView.getTag();
        }

        Order order = orders.get(position);

        // Boxed to Long, which the click listener reads as a whole-row click.
        holder.container.setTag(order.oid);
        holder.orderTime.setText(dateFormat.format(new Date(order.orderTime)));

        // buyer view
        if (AccountSession.INSTANCE.getRole() == 0) {
            if (order.state == OrderState.SUBMITTED.getValue()) {
                holder.orderState.setText(R.string.order_state_submitted);

                holder.button1.setVisibility(View.GONE);

                holder.button2.setVisibility(View.VISIBLE);
                holder.button2.setText(R.string.cancel_order);
                bindButtonTag(holder.button2, order.oid, 0);

                holder.button3.setText(R.string.buy_again);
                bindButtonTag(holder.button3, order.oid, 1);
            } else if (order.state == OrderState.DELIVERED.getValue()) {
                holder.orderState.setText(R.string.order_state_delivered);

                holder.button1.setVisibility(View.VISIBLE);
                holder.button1.setText(R.string.confirm_delivery);
                bindButtonTag(holder.button1, order.oid, 3);

                holder.button2.setVisibility(View.VISIBLE);
                holder.button2.setText(R.string.view_logistics);
                bindButtonTag(holder.button2, order.oid, 4);

                holder.button3.setText(R.string.buy_again);
                bindButtonTag(holder.button3, order.oid, 1);
            } else if (order.state == OrderState.COMPLETED.getValue()) {
                holder.orderState.setText(R.string.order_state_completed);

                holder.button1.setVisibility(View.GONE);

                holder.button2.setVisibility(View.VISIBLE);
                holder.button2.setText(R.string.view_logistics);
                bindButtonTag(holder.button2, order.oid, 4);

                holder.button3.setText(R.string.buy_again);
                bindButtonTag(holder.button3, order.oid, 1);
            }else if (order.state == OrderState.CANCELLED.getValue()) {
                holder.orderState.setText(R.string.order_state_cancelled);

                holder.button1.setVisibility(View.GONE);
                holder.button2.setVisibility(View.GONE);

                holder.button3.setText(R.string.buy_again);
                bindButtonTag(holder.button3, order.oid, 1);
            }
        // seller view
        } else if (AccountSession.INSTANCE.getRole() == 1) {
            // Seller rows also show the buyer's account and toggle the divider and button bar,
            // which are hidden together only for a cancelled order.
            holder.buyerAccount.setText(order.buyerAccount);

            if (order.state == OrderState.SUBMITTED.getValue()) {
                holder.orderState.setText(R.string.order_state_submitted);
                holder.divider.setVisibility(View.VISIBLE);
                holder.buttonContainer.setVisibility(View.VISIBLE);

                holder.button1.setVisibility(View.GONE);

                holder.button2.setVisibility(View.VISIBLE);
                holder.button2.setText(R.string.deliver_button_text);
                bindButtonTag(holder.button2, order.oid, 2);

                holder.button3.setText(R.string.cancel_order);
                bindButtonTag(holder.button3, order.oid, 0);
            } else if (order.state == OrderState.DELIVERED.getValue()) {
                holder.orderState.setText(R.string.order_state_delivered);
                holder.divider.setVisibility(View.VISIBLE);
                holder.buttonContainer.setVisibility(View.VISIBLE);

                holder.button1.setVisibility(View.GONE);
                holder.button2.setVisibility(View.GONE);
                holder.button3.setText(R.string.view_logistics);
                bindButtonTag(holder.button3, order.oid, 4);
            } else if (order.state == OrderState.COMPLETED.getValue()) {
                holder.orderState.setText(R.string.order_state_completed);
                holder.divider.setVisibility(View.VISIBLE);
                holder.buttonContainer.setVisibility(View.VISIBLE);

                holder.button1.setVisibility(View.GONE);
                holder.button2.setVisibility(View.GONE);
                holder.button3.setText(R.string.view_logistics);
                bindButtonTag(holder.button3, order.oid, 4);
            } else if (order.state == OrderState.CANCELLED.getValue()) {
                holder.orderState.setText(R.string.order_state_cancelled);
                holder.divider.setVisibility(View.GONE);
                holder.buttonContainer.setVisibility(View.GONE);
            }
        }

        if (getItemViewType(position) == 0) {
            // Type 0 also covers an order with no goods, which is drawn from an empty Goods; the
            // count shown is that single item's count.
            Goods goods = order.goods.size() > 0 ? order.goods.get(0) : new Goods();

            ImageUtils.loadImage(holder.goodsImage, goods.picUrl);
            holder.goodsTitle.setText(goods.title);
            holder.goodsCode.setText(goods.code);
            holder.goodsCount.setText(context.getString(R.string.total_goods_count, goods.count));
        } else {
            // A recycled row still holds the previous order's images, so they are removed before
            // one image per goods is added; counts are summed, so items of 2 and 3 show a total of
            // 5.
            holder.goodsImagesContainer.removeAllViews();
            int totalCount = 0;
            for (Goods goods : order.goods) {
                totalCount += goods.count;
                holder.goodsImagesContainer.addView(createGoodsImage(goods.picUrl));
            }

            holder.goodsCount.setText(context.getString(R.string.total_goods_count, totalCount));
        }

        return itemView;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later clear and addOrder calls change
     * that list too.
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    /**
     * Creates the list on first use; does not refresh the view.
     */
    public void addOrder(Order order) {
        if (orders == null) {
            orders = new ArrayList<>();
        }

        orders.add(order);
    }

    /**
     * Empties the shared list in place and does not refresh the view.
     */
    public void clear() {
        if (orders != null) {
            orders.clear();
        }
    }

    public void setListener(OrderActionListener listener) {
        this.listener = listener;
    }

    /**
     * Builds one rounded square image view, sized from the order list image dimension, for the
     * multi-goods strip and starts loading its image.
     */
    private SimpleDraweeView createGoodsImage(String imageUri) {
        SimpleDraweeView draweeView = new SimpleDraweeView(context);

        RoundingParams roundingParams = RoundingParams.fromCornersRadius(context.getResources().getDimensionPixelSize(R.dimen.image_rounded_corner_radius));
        draweeView.getHierarchy().setRoundingParams(roundingParams);

        int imageSize = context.getResources().getDimensionPixelSize(R.dimen.order_list_item_image_size);
        draweeView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));

        ImageUtils.loadImage(draweeView, imageUri);

        return draweeView;
    }

    // The tag carries the order id and the action code handed to the listener on click.
    private void bindButtonTag(TextView button, long oid, int buttonId) {
        // A recycled button already carries a Pair, which is updated in place instead of
        // allocating a new one on each bind; the tag must therefore only ever be a Pair of Long
        // and Integer.
        Object tag = button.getTag();
        if (tag == null) {
            button.setTag(new Pair<>(oid, buttonId));
        } else {
            Pair<Long, Integer> pair = (Pair<Long, Integer>) tag;
            pair.first = oid;
            pair.second = buttonId;
        }
    }
}

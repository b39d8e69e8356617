/*
 * Binds a list of orders to rows of an order list and turns taps on each row's buttons into events
 * posted on the default bus. Rows are recycled: a holder made once per inflated row caches its
 * child views and the order last bound. The click listeners set at inflation read the order from
 * tags that are refreshed on every bind. Callers fill the adapter with setOrders, grow it with
 * appendOrders and toggle the cancel button with setActionsEnabled; each data change calls
 * notifyDataSetChanged so the list rebinds.
 */
package com.bralevex.app.order_v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.order_v2.Order;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrderListAdapter extends BaseAdapter {
    /**
     * Held by reference as passed to setOrders; it stays null until then, and getCount reports
     * that as zero rows.
     */
    private List<Order> orders;
    private Context context;
    /**
     * Starts true and, together with role 1, decides whether the cancel button shows; a change
     * reaches the screen only on the next bind, because the setter does not notify the list.
     */
    private boolean actionsEnabled;

    public OrderListAdapter(Context context) {
        this.context = context;
        actionsEnabled = true;
    }

    @Override
    public int getCount() {
        return orders != null ? orders.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    /**
     * Uses the order's own id as the row id rather than its position.
     */
    @Override
    public long getItemId(int position) {
        return orders.get(position).orderId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderViewHolder viewHolder;
        // Only a freshly inflated row gets a holder and listeners; a recycled row gets both back
        // through its tag, so the listeners must read the order from tags rather than capture it
        // here.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_order_v2, null);
            viewHolder = new OrderViewHolder(convertView);
            viewHolder.cancelButton.setOnClickListener(v -> onCancelClick(v));
            viewHolder.duplicateButton.setOnClickListener(v -> onDuplicateClick(v));
            viewHolder.detailButton.setOnClickListener(v -> onDetailClick(v));
            // A long press anywhere on the row goes to onItemLongClick, which finds the order
            // through the holder stored as the row's tag.
            convertView.setOnLongClickListener(v -> onItemLongClick(v));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (OrderViewHolder) convertView.getTag();
        }
        Order order = orders.get(position);
        // Kept on the holder so the long-press handler acts on the order this recycled row shows
        // now.
        viewHolder.order = order;
        if (order.customerInfo != null) {
            viewHolder.avatar.setImageURI(order.customerInfo.avatar);
            viewHolder.nameText.setText(order.customerInfo.name);
        }
        // Types above 2 show the goods picture, title, code and size; types 1 and 2 hide the
        // picture and reuse the same three text views for the order id, type name and designated
        // date.
        if (order.orderType > 2) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            ImageUtils.loadImage(viewHolder.imageView, order.goodsInfo.picUrl);
            viewHolder.titleText.setText(String.format("%s/%s/%s", order.goodsInfo.title,
                    order.goodsInfo.composition, order.goodsInfo.technique));
            viewHolder.codeText.setText(String.format("%s%s", context.getString(R.string.feed_code),
                    order.goodsInfo.code));
            viewHolder.sizeText.setText(String.format("%s%s", context.getString(R.string.feed_size),
                    order.goodsInfo.size));
        } else {
            viewHolder.imageView.setVisibility(View.GONE);
            viewHolder.titleText.setText(String.format("%s%s", context.getString(R.string.order_id_str),
                    order.getOrderIdDisplay()));
            // The type name is looked up one-based: orderType 1 reads entry 0 of the order_type
            // array and orderType 2 reads entry 1.
            viewHolder.codeText.setText(String.format("%s%s", context.getString(R.string.order_type_str),
                    context.getResources().getStringArray(R.array.order_type)[order.orderType - 1]));
            viewHolder.sizeText.setText(String.format("%s%s", context.getString(R.string.order_designated_time_str),
                    SimpleDateFormat.getDateInstance().format(new Date(order.orderDesignatedTime))));
        }
        // The create time is passed to Date as milliseconds and printed as year-month-day
        // hour:minute:second in the device's default time zone.
        viewHolder.timeText.setText(String.format("%s%s", context.getString(R.string.order_v2_create_time),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(order.orderCreateTime))));
        // The cancel button shows only when actions are enabled and the session role is 1;
        // otherwise it is removed from layout.
        viewHolder.cancelButton.setVisibility(actionsEnabled && AccountSession.INSTANCE.getRole() == 1
                ? View.VISIBLE
                : View.GONE);
        // Tags are set on every bind, so the listeners attached at inflation always receive the
        // order this row shows now.
        viewHolder.cancelButton.setTag(order);
        viewHolder.duplicateButton.setTag(order);
        viewHolder.detailButton.setTag(order);
        // The step text is cleared for unreleased orders so a recycled row does not keep a
        // previous order's released label.
        if (order.release > 0) {
            viewHolder.stepText.setText(R.string.order_v2_released);
        } else {
            viewHolder.stepText.setText("");
        }
        return convertView;
    }

    /**
     * Replaces the whole list by reference and redraws; passing null leaves no rows.
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    /**
     * Adds the page into the list held from setOrders, so that list object itself grows; before
     * any setOrders call it does nothing and no redraw happens.
     */
    public void appendOrders(List<Order> orders) {
        if (this.orders != null) {
            this.orders.addAll(orders);
            notifyDataSetChanged();
        }
    }

    /**
     * Does not redraw by itself; a later notifyDataSetChanged, such as the one
     * OrderPagerAdapter.refreshList issues, applies it to rows already on screen.
     */
    public void setActionsEnabled(boolean actionsEnabled) {
        this.actionsEnabled = actionsEnabled;
    }

    /**
     * The three button handlers differ only in the type they post: cancel posts an OrderBean,
     * duplicate an OrderInfo and detail an OrderWrapper, each built from the order tagged on the
     * tapped button.
     */
    private void onCancelClick(View v) {
        Order order = (Order) v.getTag();
        BusType.DEFAULT.getBus().post(new OrderBean(order));
    }

    private void onDuplicateClick(View v) {
        Order order = (Order) v.getTag();
        BusType.DEFAULT.getBus().post(new OrderInfo(order));
    }

    private void onDetailClick(View v) {
        Order order = (Order) v.getTag();
        BusType.DEFAULT.getBus().post(new OrderWrapper(order));
    }

    /**
     * Role 1 chooses by release: a positive value posts a revoke event, zero or below a delete
     * event; other roles post nothing.
     */
    private boolean onItemLongClick(View v) {
        if (AccountSession.INSTANCE.getRole() == 1) {
            OrderViewHolder viewHolder = (OrderViewHolder) v.getTag();
            if (viewHolder.order.release > 0) {
                BusType.DEFAULT.getBus().post(new OrderRevokeEvent(viewHolder.order));
            } else {
                BusType.DEFAULT.getBus().post(new OrderDeleteEvent(viewHolder.order));
            }
        }
        // Returns true for every role, so the long press is consumed even when nothing was posted.
        return true;
    }

    /**
     * Caches the row's child views so binding avoids repeated lookups; order is the only field
     * changed after construction.
     */
    private static class OrderViewHolder {
        public TextView timeText;
        public SimpleDraweeView avatar;
        public TextView nameText;
        public TextView stepText;
        public SimpleDraweeView imageView;
        public TextView titleText;
        public TextView codeText;
        public TextView sizeText;
        public TextView cancelButton;
        public TextView duplicateButton;
        public TextView detailButton;
        public Order order;

        public OrderViewHolder(View convertView) {
            timeText = (TextView) convertView.findViewById(R.id.time);
            avatar = (SimpleDraweeView) convertView.findViewById(R.id.avatar);
            nameText = (TextView) convertView.findViewById(R.id.name);
            stepText = (TextView) convertView.findViewById(R.id.order_step);
            imageView = (SimpleDraweeView) convertView.findViewById(R.id.image);
            titleText = (TextView) convertView.findViewById(R.id.title);
            codeText = (TextView) convertView.findViewById(R.id.code);
            sizeText = (TextView) convertView.findViewById(R.id.size);
            cancelButton = (TextView) convertView.findViewById(R.id.cancel_button);
            duplicateButton = (TextView) convertView.findViewById(R.id.duplicate_button);
            detailButton = (TextView) convertView.findViewById(R.id.detail_button);
        }
    }
}

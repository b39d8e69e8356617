/*
 * Binds orders to rows of the seller row layout, which OrderPagerAdapter uses for every role other
 * than 0, and posts an event on the default bus when a row's buttons are tapped or the row is
 * long-pressed. Each inflated row gets a holder that caches its views and the order last bound.
 * Listeners attached once at inflation read the order back from tags reset on every bind. Every
 * label carrying order data is written on every bind, with empty-string fallbacks, so recycled
 * rows do not show a previous order's values.
 */
package com.bralevex.app.order_v2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.webservice.order_v2.Order;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SellerOrderListAdapter extends BaseAdapter {
    /**
     * Held by reference from setOrders; null means zero rows.
     */
    private List<Order> orders;
    private Context context;
    /**
     * Together with role 1, decides whether cancel shows; a change is applied only on the next
     * bind.
     */
    private boolean actionsEnabled;

    public SellerOrderListAdapter(Context context) {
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

    @Override
    public long getItemId(int position) {
        // Row ids are order ids, not positions.
        return orders.get(position).orderId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SellerOrderViewHolder viewHolder;
        // Inflation, holder creation and listener setup happen only for a new row; recycled rows
        // take the holder back from their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_order_v2_seller, null);
            viewHolder = new SellerOrderViewHolder(convertView);
            viewHolder.cancelButton.setOnClickListener(v -> onCancelClick(v));
            viewHolder.duplicateButton.setOnClickListener(v -> onDuplicateClick(v));
            viewHolder.detailButton.setOnClickListener(v -> onDetailClick(v));
            convertView.setOnLongClickListener(v -> onItemLongClick(v));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SellerOrderViewHolder) convertView.getTag();
        }
        Order order = orders.get(position);
        // The long-press handler reads this to know which order the row shows now.
        viewHolder.order = order;
        // The name source depends on the session permission: with it the customer is shown, and
        // without it the user attached to the order. Either way an empty name falls back to the
        // account, and a missing record blanks the text.
        if(AccountSession.INSTANCE.hasFirstTwoStepsPermission()) {
            if (order.customerInfo != null) {
                viewHolder.nameText.setText(!TextUtils.isEmpty(order.customerInfo.name) ? order.customerInfo.name : order.customerInfo.account);
            } else {
                viewHolder.nameText.setText("");
            }
        }else{
            if(order.userInfo != null){
                viewHolder.nameText.setText(!TextUtils.isEmpty(order.userInfo.name) ? order.userInfo.name : order.userInfo.account);
            }else{
                viewHolder.nameText.setText("");
            }
        }
        // A null or empty color prints only the label, never the word null.
        viewHolder.colorText.setText(String.format("%s%s", context.getString(R.string.order_requirement_goods_color),
                !TextUtils.isEmpty(order.orderColor) ? order.orderColor : ""));
        // The designated time shows the date only, while the create time below adds hours, minutes
        // and seconds; both pass the stored value to Date as milliseconds.
        viewHolder.designatedTimeText.setText(String.format("%s%s", context.getString(R.string.order_designated_time_str),
                new SimpleDateFormat("yyyy-MM-dd").format(new Date(order.orderDesignatedTime))));
        viewHolder.createTimeText.setText(String.format("%s%s", context.getString(R.string.order_v2_create_time),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(order.orderCreateTime))));
        // Types above 2 take the code from goodsInfo; types 2 and below use goodsCode, left blank
        // when it is empty.
        if(order.orderType > 2){
            viewHolder.codeText.setText(String.format("%s%s", context.getString(R.string.feed_code),
                    order.goodsInfo.code));
        }else{
            viewHolder.codeText.setText(String.format("%s%s", context.getString(R.string.feed_code),
                    !TextUtils.isEmpty(order.goodsCode) ? order.goodsCode : ""));
        }
        viewHolder.orderIdText.setText(String.format("%s%s", context.getString(R.string.order_id_str), order.getOrderIdDisplay()));
        // Without a production requirement the view gets an empty URI, so a recycled row does not
        // keep the previous order's image URI.
        if (order.orderProductionRequirement != null) {
            viewHolder.imageView.setImageURI(order.orderProductionRequirement.orderImageAttachment);
        } else {
            viewHolder.imageView.setImageURI("");
        }
        // Cancel appears only when actions are enabled and the role is 1; otherwise it is removed
        // from layout.
        viewHolder.cancelButton.setVisibility(actionsEnabled && AccountSession.INSTANCE.getRole() == 1
                ? View.VISIBLE
                : View.GONE);
        // Tagging on every bind points the inflation-time listeners at the order this row shows
        // now.
        viewHolder.cancelButton.setTag(order);
        viewHolder.duplicateButton.setTag(order);
        viewHolder.detailButton.setTag(order);
        // Cleared for unreleased orders so the label does not carry over from a recycled row.
        if (order.release > 0) {
            viewHolder.stepText.setText(R.string.order_v2_released);
        } else {
            viewHolder.stepText.setText("");
        }
        return convertView;
    }

    /**
     * Replaces the list by reference and redraws; null shows no rows.
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    /**
     * Grows the list given to setOrders in place; if setOrders has not run, it does nothing and
     * does not redraw.
     */
    public void appendOrders(List<Order> orders) {
        if (this.orders != null) {
            this.orders.addAll(orders);
            notifyDataSetChanged();
        }
    }

    /**
     * Needs a later notifyDataSetChanged to reach rows already on screen.
     */
    public void setActionsEnabled(boolean actionsEnabled) {
        this.actionsEnabled = actionsEnabled;
    }

    /**
     * Cancel, duplicate and detail post an OrderBean, an OrderInfo and an OrderWrapper
     * respectively, each wrapping the order tagged on the tapped button.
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
     * Only role 1 posts: a positive release gives an OrderRevokeEvent, and any other value an
     * OrderDeleteEvent.
     */
    private boolean onItemLongClick(View v) {
        if (AccountSession.INSTANCE.getRole() == 1) {
            SellerOrderViewHolder viewHolder = (SellerOrderViewHolder) v.getTag();
            if (viewHolder.order.release > 0) {
                BusType.DEFAULT.getBus().post(new OrderRevokeEvent(viewHolder.order));
            } else {
                BusType.DEFAULT.getBus().post(new OrderDeleteEvent(viewHolder.order));
            }
        }
        // Consumes the long press for all roles.
        return true;
    }

    /**
     * Caches views looked up once at inflation; only order changes afterwards, on each bind.
     */
    private static class SellerOrderViewHolder {
        public TextView stepText;
        public TextView nameText;
        public TextView colorText;
        public TextView designatedTimeText;
        public TextView createTimeText;
        public TextView codeText;
        public TextView orderIdText;
        public SimpleDraweeView imageView;
        public TextView cancelButton;
        public TextView duplicateButton;
        public TextView detailButton;
        public Order order;

        public SellerOrderViewHolder(View convertView) {
            stepText =  (TextView) convertView.findViewById(R.id.order_step);
            nameText = (TextView) convertView.findViewById(R.id.name);
            colorText = (TextView) convertView.findViewById(R.id.color);
            designatedTimeText = (TextView) convertView.findViewById(R.id.designated_time);
            createTimeText = (TextView) convertView.findViewById(R.id.create_time);
            codeText = (TextView) convertView.findViewById(R.id.code);
            orderIdText = (TextView) convertView.findViewById(R.id.order_id);
            imageView =(SimpleDraweeView)convertView.findViewById(R.id.image);
            cancelButton = (TextView) convertView.findViewById(R.id.cancel_button);
            duplicateButton = (TextView) convertView.findViewById(R.id.duplicate_button);
            detailButton = (TextView) convertView.findViewById(R.id.detail_button);
        }
    }
}

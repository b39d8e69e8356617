/*
 * Binds a list of per-customer order summaries to list rows showing avatar, name, company and a
 * formatted time. Rows are recycled through a ViewHolder kept in each inflated view's tag, and
 * each row's container also carries its current item as a tag. A click reads that item back and
 * posts a CustomerSelectedEvent with the customer's uid on the default bus, which
 * OrderListFragment2 handles by opening that customer's order list. The list stays null until
 * setOrders or addOrders supplies one, and getCount reports zero in that state.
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
import com.bralevex.app.utils.BusType;
import com.bralevex.app.webservice.order_v2.UserOrderByTimestamp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CustomerOrderAdapter extends BaseAdapter {
	private Context context;
	private int mode;
	private List<UserOrderByTimestamp> orders;

	public CustomerOrderAdapter(Context context, int mode) {
		this.context = context;
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return (orders != null) ? orders.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_order_list_group_by_customer, null);
			holder = new ViewHolder(convertView);
			// The listener is attached once per inflated row; because it reads the item from the
			// tag at click time, a recycled row reports whichever item it currently shows.
			holder.container.setOnClickListener(this::onItemClick);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UserOrderByTimestamp item = orders.get(position);
		// Must be refreshed on every bind, otherwise a reused row would post the uid of the order
		// it showed before.
		holder.container.setTag(item);
		holder.avatar.setImageURI(item.customerInfo.avatar);
		holder.name.setText(item.customerInfo.name);
		holder.company.setText(item.customerInfo.company);
		// Mode 0 shows the nearest designated date alone; any other mode shows the last
		// modification time down to seconds.
		if (mode == 0) {
			holder.timeTitle.setText(R.string.order_v2_nearest_designated_time);
			// The timestamp is read as milliseconds since the epoch, so 86400000 formats as
			// 1970-01-02 in a UTC time zone.
			holder.designatedTime.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(item.timestamp)));
		} else {
			holder.timeTitle.setText(R.string.order_v2_last_modification_time);
			holder.designatedTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(item.timestamp)));
		}
		return convertView;
	}

	public void setOrders(List<UserOrderByTimestamp> orders) {
		this.orders = orders;
		notifyDataSetChanged();
	}

	public void addOrders(List<UserOrderByTimestamp> orders) {
		// When no list is held yet, the given list itself is adopted, so later appends add into
		// that same list object.
		if (this.orders != null)
			this.orders.addAll(orders);
		else
			this.orders = orders;
		notifyDataSetChanged();
	}

	private void onItemClick(View view) {
		UserOrderByTimestamp orderByTimestamp = (UserOrderByTimestamp) view.getTag();
		BusType.DEFAULT.getBus().post(new CustomerSelectedEvent(orderByTimestamp.customerInfo.uid));
	}

	private static class ViewHolder {
		public SimpleDraweeView avatar;
		public View container;
		public TextView    name;
		public TextView    company;
		public TextView    timeTitle;
		public TextView    designatedTime;

		public ViewHolder(View view) {
			container = view.findViewById(R.id.container);
			avatar = (SimpleDraweeView) view.findViewById(R.id.avatar);
			name = (TextView) view.findViewById(R.id.name);
			company = (TextView) view.findViewById(R.id.company);
			timeTitle = (TextView) view.findViewById(R.id.time_title);
			designatedTime = (TextView) view.findViewById(R.id.order_designated_time);
		}
	}
}

/*
 * Fills a two-line list row from an address cursor. newView inflates the row once and stores its
 * two TextViews in a ViewHolder tag, so bindView can reuse them without looking up views again.
 * bindView reads the name, phone, address and company columns by name.
 */
package com.bralevex.app.profile;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bralevex.app.R;

public class DeliveryAddressAdapter extends CursorAdapter {

    public DeliveryAddressAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_delivery_address, null);

        ViewHolder holder = new ViewHolder();
        holder.addressLine1 = view.findViewById(R.id.address_line1);
        holder.addressLine2 = view.findViewById(R.id.address_line2);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String receiverInformation = cursor.getString(cursor.getColumnIndex("name"));
        String phone = cursor.getString(cursor.getColumnIndex("phone"));
        String address = cursor.getString(cursor.getColumnIndex("address"));
        String company = cursor.getString(cursor.getColumnIndex("company"));

        ViewHolder holder = (ViewHolder) view.getTag();
        // An empty or null company is left out, so "Li", "", "123" gives "Li，123", while company
        // "Acme" gives "Li，Acme，123"; the full-width comma is the separator either way.
        if (!TextUtils.isEmpty(company)) {
            holder.addressLine1.setText(receiverInformation + "，" + company + "，" + phone);
        } else {
            holder.addressLine1.setText(receiverInformation + "，" + phone);
        }
        holder.addressLine2.setText(address);
    }

    private static class ViewHolder {
        public TextView addressLine1;
        public TextView addressLine2;
    }
}

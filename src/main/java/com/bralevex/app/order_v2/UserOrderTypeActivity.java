/*
 * Lists the order types from resources so a customer's step permissions can be edited per type.
 * The customer id is read from the launching intent into one PermissionParcel. Tapping a row sets
 * the parcel's order type from the row position and opens UserOrderStepActivity with that parcel.
 * The shared layout's confirm button is hidden because a tap alone makes the choice.
 */
package com.bralevex.app.order_v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.R;
import com.bralevex.app.widget.BaseActivity;

public class UserOrderTypeActivity extends BaseActivity {

    private ListView listView;
    /**
     * One parcel is reused for every tap, and its order type is overwritten before each launch.
     */
    private UserOrderPermissionActivity.PermissionParcel permission = new UserOrderPermissionActivity.PermissionParcel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order_type);
        // Falls back to -1 when the intent has no "ORDER_TYPE_UID" value; getExtras itself must
        // not be null.
        permission.customerUid = getIntent().getExtras().getLong("ORDER_TYPE_UID", -1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView confirm = (TextView) findViewById(R.id.confirm_button);
        confirm.setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.order_type_list_view);
        TypeAdapter adapter = new TypeAdapter(this, getResources().getStringArray(R.array.order_type));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onTypeClicked);
    }

    private void onTypeClicked(final AdapterView<?> parent, final View view, int position, long id) {
        // Order types are numbered from 1, so the first row sends 1 and the third sends 3.
        permission.orderType = position + 1;
        // to select order steps
        Intent intent = new Intent(this, UserOrderStepActivity.class);
        intent.putExtra("USER_PERMISSION", permission);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows only the type names; the row checkbox is looked up but never set.
     */
    private static class TypeAdapter extends BaseAdapter {

        private String[] typeNames;
        private Context context;

        public TypeAdapter(final Context context, final String[] items) {
            this.context = context;
            this.typeNames = items;
        }

        @Override
        public int getCount() {
            return typeNames.length;
        }

        @Override
        public Object getItem(int position) {
            return typeNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TypeViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.simple_text_select_item, null);
                holder = new TypeViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.textView = (TextView) convertView.findViewById(R.id.text_view);
                convertView.setTag(holder);
            } else {
                holder = (TypeViewHolder) convertView.getTag();
            }
            holder.textView.setText(typeNames[position]);
            return convertView;
        }

        private static class TypeViewHolder {
            public TextView textView;
            public CheckBox checkBox;
        }

    }

}

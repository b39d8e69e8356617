/*
 * Lists the accounts the server returns for sales set to the signed-in uid and role 0, and opens
 * SelectServantsActivity for the one tapped. It reuses the contacts layout with its search box
 * hidden. loadCustomerPage requests 100 accounts per page and, after each successful response,
 * fetches the next page until totalPages is reached, keeping one loading dialog up across the
 * chain. Every page is appended to AccountAdapter, whose item id is the account uid, so the click
 * handler passes that uid on as "customer_uid".
 */
package com.bralevex.app.order_v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.user.AccountInfo;
import com.bralevex.app.webservice.user.GetUserListBody;
import com.bralevex.app.webservice.user.SalesmanListValue;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class MyCustomersActivity extends BaseActivity {
    private ListView listView;
    private LoadingDialog loadingDialog;
    private AccountAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        initViews();
    }

    private void initViews() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        // No search is offered on this list.
        findViewById(R.id.search_edit).setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.list_view);
        adapter = new AccountAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onCustomerClick);
        loadCustomerPage(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Loads the customer pages one after another until the last one has arrived
    private void loadCustomerPage(int page) {
        // Shown only when not already up, because each following page calls this method again
        // while it is showing.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        GetUserListBody body = new GetUserListBody();
        body.sales = AccountSession.INSTANCE.getUid();
        body.role = 0;
        // Pages are 1-based, 100 accounts each.
        ApiClient.INSTANCE.getUserApi().getUserList(page, 100, body)
                .enqueue(new retrofit2.Callback<BaseResponse<SalesmanListValue>>() {
                    @Override
                    public void onResponse(retrofit2.Call<BaseResponse<SalesmanListValue>> call, retrofit2.Response<BaseResponse<SalesmanListValue>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                            adapter.addAccounts(response.body().value.data);

                            // Example: totalPages 3 fetches pages 1, 2 and 3 in turn and dismisses
                            // after page 3; totalPages 0 or 1 stops after page 1.
                            if (page < response.body().value.totalPages) {
                                loadCustomerPage(page + 1);
                            } else {
                                loadingDialog.dismiss();
                            }
                        } else {
                            // A failed page ends the chain; pages already added stay in the list.
                            loadingDialog.dismiss();
                            Toast.makeText(MyCustomersActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<BaseResponse<SalesmanListValue>> call, Throwable t) {
                        loadingDialog.dismiss();
                        Toast.makeText(MyCustomersActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    private void onCustomerClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, SelectServantsActivity.class);
        // id comes from getItemId, which is the account's uid.
        intent.putExtra("customer_uid", id);
        startActivity(intent);
    }

    /**
     * Holds every loaded account in arrival order; addAccounts appends without removing
     * duplicates.
     */
    private static class AccountAdapter extends BaseAdapter {
        private Context context;
        private List<AccountInfo> accounts = new ArrayList<>();

        public AccountAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return accounts.get(position).uid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Rows are inflated once and reused; the ViewHolder kept in the tag avoids repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_contact, null);

                viewHolder = new ViewHolder();
                viewHolder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.avatar);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            AccountInfo account = accounts.get(position);

            viewHolder.avatarView.setImageURI(account.avatar);

            // Shows "name(account)" when a name exists, else the account string alone.
            if (!TextUtils.isEmpty(account.name)) {
                viewHolder.nameView.setText(String.format("%s(%s)", account.name, account.account));
            } else {
                viewHolder.nameView.setText(account.account);
            }

            return convertView;
        }

        public void addAccounts(List<AccountInfo> accounts) {
            // The list passed in must be non-null, as ArrayList.addAll rejects null;
            // notifyDataSetChanged then redraws the rows.
            this.accounts.addAll(accounts);

            notifyDataSetChanged();
        }

        private static class ViewHolder {
            public SimpleDraweeView avatarView;
            public TextView nameView;
        }

    }
}

/*
 * Lists the customers of one salesman, who is named in the arguments, and lets the user pick one.
 * loadCustomers requests the user list 100 per page for that salesman with role 0. It appends each
 * page to ContactAdapter and requests the next page from the callback until totalPages is reached,
 * keeping one loading dialog up for the whole chain. Tapping a row hides this fragment and pushes
 * SalesmanSelectFragment with the salesman and customer uids on the back stack. markForReload only
 * sets a flag; the next time the fragment is shown, the list is cleared and loaded again from page
 * 1.
 */
package com.bralevex.app.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.user.AccountInfo;
import com.bralevex.app.webservice.user.GetUserListBody;
import com.bralevex.app.webservice.user.SalesmanListValue;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class CustomerSelectionFragment extends Fragment {
    public static final String TAG = "i";

    private ListView listView;
    private LoadingDialog loadingDialog;
    private ContactAdapter adapter;
    /**
     * Read from the arguments in onActivityCreated; with 0 or a negative value, no request is
     * made.
     */
    private long salesmanUid;
    /**
     * Set by markForReload and cleared in onHiddenChanged, so each mark causes at most one reload.
     */
    private boolean pendingReload;
    /**
     * Shown in the title; without arguments it stays null, and String.format prints it as "null".
     */
    private String salesmanName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            salesmanName = getArguments().getString("salesman_name");
        }

        getActivity().setTitle(String.format("%s -- %s", getString(R.string.select_customer), salesmanName));

        View root = inflater.inflate(R.layout.activity_contacts, container, false);

        // The search field in this layout is not used on this screen.
        root.findViewById(R.id.search_edit).setVisibility(View.GONE);


        listView = (ListView) root.findViewById(R.id.list_view);
        adapter = new ContactAdapter(getContext());
        listView.setAdapter(adapter);
        // The id passed to the click handler comes from ContactAdapter.getItemId, which is the
        // account uid.
        listView.setOnItemClickListener(this::onCustomerItemClick);

        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The title is set again each time the fragment becomes visible. Popping
        // SalesmanSelectFragment off the back stack shows this fragment again, and that lands
        // here.
        if (!hidden) {
            getActivity().setTitle(String.format("%s -- %s", getString(R.string.select_customer), salesmanName));

            if (pendingReload) {
                pendingReload = false;
                // The list is cleared first because addAccounts appends, and reloaded pages would
                // otherwise duplicate the old rows.
                clearAdapter();
                this.loadCustomers(1);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog is created here, before any call to loadCustomers, which reads it.
        loadingDialog = LoadingDialog.createLoadingDialog(getContext());
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        if (getArguments() != null) {
            salesmanUid = getArguments().getLong("salesman_uid", 0);

            if (salesmanUid > 0) {
                this.loadCustomers(1);
            }
        }
    }

    /**
     * Only sets a flag. The reload happens the next time onHiddenChanged runs with hidden set to false.
     */
    public void markForReload() {
        pendingReload = true;
    }

    private void clearAdapter() {
        adapter.clearAccounts();
    }

    private void loadCustomers(int page) {

        // The dialog is only shown when not already up, so the chained page requests keep the one
        // dialog that is open.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        GetUserListBody getUserListBody = new GetUserListBody();
        getUserListBody.sales = salesmanUid;
        getUserListBody.role = 0;

        // Pages start at 1, with 100 entries each. Retrofit runs these callbacks on the Android
        // main thread, so the adapter and dialog can be touched directly.
        ApiClient.INSTANCE.getUserApi().getUserList(page, 100, getUserListBody).enqueue(new Callback<BaseResponse<SalesmanListValue>>() {
            @Override
            public void onResponse(Call<BaseResponse<SalesmanListValue>> call, Response<BaseResponse<SalesmanListValue>> response) {
                // Success needs a 2xx HTTP code, a body, and the body's own success flag.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {

                    adapter.addAccounts(response.body().value.data);

                    // keep requesting until the last page has been loaded
                    if (page < response.body().value.totalPages) {
                        // Example: with totalPages 3, pages 1, 2 and 3 are requested one after
                        // another, and the dialog is dismissed after page 3 because 3 < 3 is
                        // false.
                        loadCustomers(page + 1);

                    } else {
                        loadingDialog.dismiss();
                    }

                } else {
                    // A failure on any page ends the chain; rows from earlier pages stay in the
                    // list.
                    loadingDialog.dismiss();
                    // getContext() is null once the fragment is detached, so the toast is skipped
                    // then.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<SalesmanListValue>> call, Throwable t) {
                loadingDialog.dismiss();
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                }
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void onCustomerItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putLong("selected_salesman", salesmanUid);
        // This id is the customer's uid taken from the adapter.
        bundle.putLong("selected_customer", id);

        SalesmanSelectFragment salesmanSelectFragment = new SalesmanSelectFragment();
        salesmanSelectFragment.setArguments(bundle);

        // Hiding instead of replacing keeps this list and its loaded pages. Back pops the
        // transaction and shows this fragment again.
        getActivity().getSupportFragmentManager().beginTransaction()
                .hide(this)
                .add(R.id.content, salesmanSelectFragment, SalesmanSelectFragment.TAG)
                .addToBackStack(SalesmanSelectFragment.TAG)
                .commit();
    }

    /**
     * Keeps accounts in the order the pages arrived. The row id is the account uid, which the
     * click handler forwards.
     */
    private static class ContactAdapter extends BaseAdapter {
        private Context context;
        private List<AccountInfo> accounts = new ArrayList<>();

        public ContactAdapter(Context context) {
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
            ContactViewHolder viewHolder;
            // A new row inflates its views and tags them with a holder; a recycled row reuses the
            // holder from its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_contact, null);
                viewHolder = new ContactViewHolder();
                viewHolder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.avatar);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ContactViewHolder) convertView.getTag();
            }

            AccountInfo salesman = accounts.get(position);

            viewHolder.avatarView.setImageURI(salesman.avatar);
            // An account without a name (null or empty) is shown by its account field instead.
            if (!TextUtils.isEmpty(salesman.name)) {
                viewHolder.nameView.setText(salesman.name);

            } else {
                viewHolder.nameView.setText(salesman.account);
            }

            return convertView;
        }

        public void addAccounts(List<AccountInfo> salesmen) {
            // Appends without checking for duplicates, which is why a reload clears the list
            // first.
            accounts.addAll(salesmen);
            notifyDataSetChanged();
        }

        public void clearAccounts() {
            accounts.clear();
            notifyDataSetChanged();
        }

        private static class ContactViewHolder {
            public TextView nameView;
            public SimpleDraweeView avatarView;
        }
    }

}

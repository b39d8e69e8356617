/*
 * Lets the user choose a salesman and bind that salesman to their own profile. On creation, every
 * page of salesmen is fetched at 100 per page into allAccounts and then shown in the list. Typing
 * filters that in-memory list after a debounce carried by SearchHandler. Tapping a row asks for
 * confirmation, after which a profile update carrying the salesman's uid is sent. On success, the
 * account is stored in the session as "salesmanMail" and the screen closes. onDestroy drops any
 * pending search and cancels the page load in flight.
 */
package com.bralevex.app.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.user.AccountInfo;
import com.bralevex.app.webservice.user.ProfileUpdateBody;
import com.bralevex.app.webservice.user.SalesmanListValue;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SalesmanSelectionActivity extends BaseActivity  {

    public static final String TAG = "SalesmanSelectionActivity";

    /**
     * Delivers the debounced keyword as a message with what 0 and the text in obj. The activity is
     * held weakly so a delayed message still queued cannot keep a closed screen alive.
     */
    private static class SearchHandler extends Handler {

        private WeakReference<SalesmanSelectionActivity> activityRef;

        public SearchHandler(SalesmanSelectionActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SalesmanSelectionActivity activity = activityRef.get();
            if(activity != null) {
                switch (msg.what) {
                    case 0: activity.search((String)msg.obj); break;
                }
            }
        }
    }

    /**
     * Items stay null until the first updateItems call, and getCount reports 0 until then.
     * Out-of-range positions return null from getItem and -1 from getItemId.
     */
    private static class SalesmanAdapter extends BaseAdapter {

        private Context context;
        private List<AccountInfo> items;

        public SalesmanAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position >= 0 && position < getCount() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the account's uid rather than its position.
            return position >= 0 && position < getCount() ? items.get(position).uid : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SalesmanViewHolder holder;
            // Rows are reused. A fresh view gets a holder stored in its tag, and a recycled view
            // reads the holder back instead of looking its children up again.
            if(convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_salesman,null);
                holder = new SalesmanViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SalesmanViewHolder)convertView.getTag();
            }

            AccountInfo account = items.get(position);

            holder.nameView.setText(account.name);
            holder.emailView.setText(account.account);

            return convertView;
        }

        public void updateItems(List<AccountInfo> accounts) {
            items = accounts;
            notifyDataSetChanged();
        }
    }

    private static class SalesmanViewHolder {
        public TextView nameView;
        public TextView emailView;

        public SalesmanViewHolder(View view) {
            nameView = (TextView)view.findViewById(R.id.name);
            emailView = (TextView)view.findViewById(R.id.email);
        }
    }

    private LoadingDialog progressDialog;
    private EditText searchInput;
    private ListView listView;
    private SalesmanAdapter adapter;
    private SearchHandler searchHandler;
    /**
     * Always holds the latest page request, so onDestroy cancels whichever page is currently
     * loading.
     */
    private Call<BaseResponse<SalesmanListValue>> loadCall;
    
    // Debounces typing: the search runs 300 ms after the last change
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Dropping the pending message restarts the 300 ms wait. Typing "a" then "ab" quickly
            // searches only "ab".
            searchHandler.removeMessages(0);
            Message message = new Message();
            message.what = 0;
            message.obj = s.toString();
            searchHandler.sendMessageDelayed(message, 300);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Collects accounts across all pages. Search always filters this full list, not the list
     * currently shown.
     */
    private List<AccountInfo> allAccounts = new ArrayList<>();

    /**
     * Created in the constructor so the handler exists before onCreate attaches searchWatcher.
     */
    public SalesmanSelectionActivity() {
        searchHandler = new SearchHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_salesmain_selection);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));

        searchInput = (EditText)findViewById(R.id.edit_text);
        searchInput.addTextChangedListener(searchWatcher);
        searchInput.postDelayed(() -> showKeyboard(), 200);
        
        listView = (ListView)findViewById(R.id.list_view);
        adapter = new SalesmanAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onAccountItemClick(parent, view, position, id));
        
        loadSalesmenPage(1);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, 0);
    }

    private void onAccountItemClick(AdapterView parent, View view, int position, long id) {
        // Reads from the adapter's current list, so a position in filtered results maps to the
        // right account.
        AccountInfo account = (AccountInfo)adapter.getItem(position);
        confirmSalesman(account);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending searches keeps search from running after destroy. A cancelled load
        // reaches onFailure, which returns early for cancelled calls.
        searchHandler.removeMessages(0);
        if(loadCall != null) {
            loadCall.cancel();
        }
        progressDialog.dismiss();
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

    // Loads all pages one after another, then shows the whole list
    private void loadSalesmenPage(int page) {
        // Each following page calls this method again, so the dialog is only shown if it is not
        // already up.
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
        loadCall = ApiClient.INSTANCE.getUserApi().loadSalesmen(page, 100);
        loadCall.enqueue(new Callback<BaseResponse<SalesmanListValue>>() {
            @Override
            public void onResponse(Call<BaseResponse<SalesmanListValue>> call, Response<BaseResponse<SalesmanListValue>> response) {
                // A failed page stops the chain and the adapter is never filled, although earlier
                // pages stay in allAccounts.
                if(response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                   allAccounts.addAll(response.body().value.data);
                   // For example, with totalPages 3, pages 1, 2 and 3 are requested in turn, and
                   // the list appears only after page 3 arrives.
                   if(page < response.body().value.totalPages) {
                       loadSalesmenPage(page+1);
                   } else {
                       progressDialog.dismiss();
                       adapter.updateItems(allAccounts);
                   }
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(SalesmanSelectionActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<SalesmanListValue>> call, Throwable t) {
                // Cancellation comes from onDestroy, so no dialog or toast is touched.
                if(call.isCanceled()) {
                    return;
                }
                progressDialog.dismiss();
                Toast.makeText(SalesmanSelectionActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void confirmSalesman(AccountInfo account) {
        // The message shows the name and account. Cancel only closes the dialog.
        new AlertDialog.Builder(this).setMessage(getString(R.string.select_salesman_tip, account.name, account.account))
        .setNegativeButton(R.string.alert_cancel, null).setPositiveButton(R.string.alert_confirm, (dialog, which) -> onSalesmanConfirmed(account, dialog, which))
        .show();
    }

    private void onSalesmanConfirmed(AccountInfo salesman, DialogInterface dialog, int which) {
        bindSalesman(salesman);
    }

    /**
     * On success, the chosen account's login string is saved under "salesmanMail" and the screen
     * closes. On any failure, the screen stays open so another choice can be made.
     */
    private void bindSalesman(AccountInfo account) {
        progressDialog.show();
        ProfileUpdateBody body = new ProfileUpdateBody();
        body.setSalesmanId(account.uid);
        Call<BaseResponse> updateCall = ApiClient.INSTANCE.getUserApi().updateUserInfo(body.toRequestBody());
        updateCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                progressDialog.dismiss();
                if(response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    AccountSession.INSTANCE.setUserData("salesmanMail",account.account);
                    finish();
                } else {
                    Toast.makeText(SalesmanSelectionActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(SalesmanSelectionActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }
    
    /**
     * An empty keyword shows the full list. Otherwise an account matches on a case-sensitive
     * substring of its name (which a salesman may not have given yet) or account.
     */
    private void search(String keyword) {
        if(TextUtils.isEmpty(keyword)) {
            adapter.updateItems(allAccounts);
        } else {
            List<AccountInfo> list = new ArrayList<>();
            for(AccountInfo account : allAccounts) {
                if((account.name != null && account.name.contains(keyword)) || account.account.contains(keyword)) {
                    list.add(account);
                }
            }
            adapter.updateItems(list);
        }
    }
}

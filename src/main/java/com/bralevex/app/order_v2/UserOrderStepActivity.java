/*
 * Lets the user choose which order steps a customer may use for one order type, then saves the
 * choice. onCreate takes the customer and type from the incoming PermissionParcel, gets the step
 * rows from OrderStepProvider and starts loading the current grant. When the grant arrives, each
 * row's checkbox is ticked once from the matching step flag. Every tick or untick is recorded in
 * permission.tags, which is the only checked state the confirm button reads. Confirm turns
 * non-null tags into step flags of 1, posts them, and on success returns RESULT_OK and closes.
 */
package com.bralevex.app.order_v2;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order_v2.OrderPermission;
import com.bralevex.app.webservice.order_v2.OrderStep;
import com.bralevex.app.webservice.order_v2.Permissions;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class UserOrderStepActivity extends BaseActivity {

    private static String TAG = "UserOrderStepActivity";

    private ListView listView;
    /**
     * Comes from the launching screen; its tags array is shared by the row listeners, which write
     * it, and onConfirmClicked, which reads it.
     */
    private UserOrderPermissionActivity.PermissionParcel permission;
    private String[] stepNames;
    /**
     * Stays null until a load succeeds; until then no row is ticked from the server.
     */
    private Permissions permissions;
    private LoadingDialog progressDialog;
    /**
     * Rows index into tags and seeded, which are sized from the order_step array, so this list
     * must not be longer than that array.
     */
    private List<OrderStep> steps;
    // Marks the rows whose tick has already been taken from the loaded grant.
    private boolean[] seeded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order_type);
        // Expects the intent to carry extras with a PermissionParcel under "USER_PERMISSION".
        permission = getIntent().getExtras().getParcelable("USER_PERMISSION");
        // Must run before loadPermissions, since it creates the progress dialog that loadPermissions shows.
        initActionBarAndDialog();

        steps = OrderStepProvider.getInstance().getSteps(permission.orderType);


        listView = (ListView) findViewById(R.id.order_type_list_view);

        stepNames = getResources().getStringArray(R.array.order_step);
        // A fresh array means every step starts unticked, whatever tags the parcel carried.
        permission.tags = new String[stepNames.length];
        seeded = new boolean[stepNames.length];
        StepAdapter adapter = new StepAdapter();
        listView.setAdapter(adapter);

        TextView confirm = (TextView) findViewById(R.id.confirm_button);
        confirm.setOnClickListener(this::onConfirmClicked);

        // The request is asynchronous, so rows show unticked until the response re-binds them.
        loadPermissions();
    }

    private void onConfirmClicked(View view) {
        // Only ticked steps are set to 1; the others keep whatever value a new Permissions starts
        // with.
        OrderPermission permissionData = new OrderPermission();

        permissionData.userId = permission.customerUid;
        permissionData.orderType = permission.orderType;
        permissionData.permissions = new Permissions();

        // a non-null tag marks a checked step
        for (int i = 0; i < stepNames.length; i++) {
            Log.i(TAG, "permission is :" + permission.tags[i]);
            if (permission.tags[i] == null) {
                continue;
            }
            // Index i maps to field step i, so the form holds at most eight steps and any index
            // past 7 is dropped.
            switch (i) {
                case 0:
                    permissionData.permissions.step0 = 1;
                    break;
                case 1:
                    permissionData.permissions.step1 = 1;
                    break;
                case 2:
                    permissionData.permissions.step2 = 1;
                    break;
                case 3:
                    permissionData.permissions.step3 = 1;
                    break;
                case 4:
                    permissionData.permissions.step4 = 1;
                    break;
                case 5:
                    permissionData.permissions.step5 = 1;
                    break;
                case 6:
                    permissionData.permissions.step6 = 1;
                    break;
                case 7:
                    permissionData.permissions.step7 = 1;
                    break;
                default:
                    break;
            }
        }
        Log.i(TAG, "user id is :" + permission.customerUid);
        Log.i(TAG, "order type is :" + permission.orderType);
        submitPermission(permissionData);
    }

    /**
     * The parameter shadows the permission field, so inside this method permission means the
     * request body.
     */
    private void submitPermission(OrderPermission permission) {
        progressDialog.show();
        ApiClient.INSTANCE
                .getOrderV2Api()
                .updateOrderPermission(permission)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        progressDialog.dismiss();
                        Log.i(TAG, "response is " + LogFormatter.responseToString(response));
                        // Success needs an HTTP 2xx, a body, and the body's own success flag; any
                        // other outcome keeps the screen open with a failure toast so the user can
                        // retry.
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                            Toast.makeText(UserOrderStepActivity.this, R.string.order_permission_update_successfully, Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(UserOrderStepActivity.this, R.string.order_permission_update_failed, Toast.LENGTH_SHORT).show();
                            Log.i(TAG, "response :" + LogFormatter.responseToString(response));
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        progressDialog.dismiss();
                        Toast.makeText(UserOrderStepActivity.this, R.string.order_permission_update_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));

                    }
                });
    }


    /**
     * On failure the grant stays null, so nothing is pre-ticked and the error is only logged.
     */
    private void loadPermissions() {
        progressDialog.show();
        ApiClient.INSTANCE.
                getOrderV2Api()
                .getPermissions(permission.customerUid, permission.orderType)
                .enqueue(new Callback<BaseResponse<Permissions>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<Permissions>> call, Response<BaseResponse<Permissions>> response) {
                        progressDialog.dismiss();
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                            permissions = response.body().value;
                            ((StepAdapter) (listView.getAdapter())).notifyDataSetChanged();
                        } else {
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<Permissions>> call, Throwable t) {
                        progressDialog.dismiss();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    private void initActionBarAndDialog() {
        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
     * Step names come from the provider's steps, while checked state comes from the loaded grant
     * and then from permission.tags.
     */
    class StepAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return steps.size();
        }

        @Override
        public Object getItem(int position) {
            return steps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StepViewHolder holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.simple_text_select_item, null);
                holder = new StepViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.textView = (TextView) convertView.findViewById(R.id.text_view);
                convertView.setTag(holder);
            } else {
                holder = (StepViewHolder) convertView.getTag();
            }
            holder.textView.setText(steps.get(position).getStepName());
            // Re-set on every bind so a recycled checkbox writes to its current row. It is set
            // before setChecked, so seeding from the grant also fires it and copies those ticks
            // into tags.
            holder.checkBox.setOnCheckedChangeListener((button, checked) -> onStepChecked(position, button, checked));
            // The first bind of each row after the load takes the server flag. Later binds restore
            // from tags, so the user's changes survive scrolling and view reuse. Before the load,
            // the checkbox is left as it is.
            if (permissions != null && !seeded[position]) {
                seeded[position] = true;
                switch (position) {
                    case 0:
                        holder.checkBox.setChecked(permissions.step0 == 1 ? true : false);
                        break;
                    case 1:
                        holder.checkBox.setChecked(permissions.step1 == 1 ? true : false);
                        break;
                    case 2:
                        holder.checkBox.setChecked(permissions.step2 == 1 ? true : false);
                        break;
                    case 3:
                        holder.checkBox.setChecked(permissions.step3 == 1 ? true : false);
                        break;
                    case 4:
                        holder.checkBox.setChecked(permissions.step4 == 1 ? true : false);
                        break;
                    case 5:
                        holder.checkBox.setChecked(permissions.step5 == 1 ? true : false);
                        break;
                    case 6:
                        holder.checkBox.setChecked(permissions.step6 == 1 ? true : false);
                        break;
                    case 7:
                        holder.checkBox.setChecked(permissions.step7 == 1 ? true : false);
                        break;
                }
            } else if (permissions != null) {
                holder.checkBox.setChecked(permission.tags[position] != null);
            }
            return convertView;
        }

        /**
         * A ticked row stores its step name and an unticked row stores null; only null versus
         * non-null matters when confirming.
         */
        private void onStepChecked(int position, CompoundButton button, boolean checked) {
            if (checked) {
                permission.tags[position] = steps.get(position).getStepName();
            } else {
                permission.tags[position] = null;
            }
        }
    }

    static class StepViewHolder {
        public TextView textView;
        public CheckBox checkBox;
    }
}

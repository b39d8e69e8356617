/*
 * Shows one contact's profile and the actions the viewer may take on it. The account comes from
 * ContactCache; if the cache has none it is fetched from the user web service, and bindProfile
 * then fills the views. Which buttons appear depends on the viewer's role from AccountSession, the
 * contact's role and the "from" extra. Both salesman paths end in confirmSalesman and then
 * setSalesman, which on success resyncs the cache and closes the screen. loadProfile creates
 * progressDialog before any request can show it, so it must run before loadAccount or setSalesman.
 */
package com.bralevex.app.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.message.model.ConversationType;
import com.bralevex.app.profile.Region;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.user.AccountInfo;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactProfileActivity extends BaseActivity {

    /**
     * Contact id from the "uid" extra; 0 when the extra is missing.
     */
    private long uid;
    /**
     * Entry-point code from the "from" extra; the value 1 changes which action buttons bindProfile
     * shows.
     */
    private int from;

    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_profile);
        uid = getIntent().getLongExtra("uid", 0);
        from = getIntent().getIntExtra("from", 0);
        loadProfile();
    }

    /**
     * The progress dialog is created here, before loadAccount, because loadAccount shows it at
     * once.
     */
    private void loadProfile() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = LoadingDialog.createLoadingDialog(this);
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));
        AccountInfo account = ContactCache.INSTANCE.findAccount(uid);
        if (account == null) {
            loadAccount(uid);
        } else {
            bindProfile(account);
        }
    }

    private void bindProfile(AccountInfo account) {
        // Guards the call from loadAccount, whose response body may carry a null value.
        if (account == null) {
            return;
        }
        // role 0 is a customer, role 1 a salesman
        int lid = AccountSession.INSTANCE.getRole();
        int rid = account.role;
        SimpleDraweeView avatarView = (SimpleDraweeView) findViewById(R.id.avatar);
        avatarView.setImageURI(account.avatar);

        TextView nameView = (TextView) findViewById(R.id.name);
        nameView.setText(!TextUtils.isEmpty(account.name) ? account.name : account.account);

        TextView roleView = (TextView) findViewById(R.id.role);
        // A role other than 0 or 1 leaves the role text as the layout set it.
        switch (account.role) {
            case 0:
                roleView.setText(R.string.customer);
                break;
            case 1:
                roleView.setText(R.string.salesman);
                break;
        }

        TextView genderView = (TextView) findViewById(R.id.gender);
        // Only 0 and 1 are used as indexes into the gender array, so other values cannot go out of
        // range.
        if (account.gender == 0 || account.gender == 1) {
            genderView.setText(getResources().getStringArray(R.array.gender)[account.gender]);
        }

        TextView birthdayView = (TextView) findViewById(R.id.birthday);
        // Birthday is epoch milliseconds, formatted in the device's default date style; 0 or less
        // leaves the field blank.
        if (account.birthday > 0) {
            birthdayView.setText(SimpleDateFormat.getDateInstance().format(new Date(account.birthday)));
        }

        TextView regionView = (TextView) findViewById(R.id.region);
        bindRegion(account, regionView);

        TextView companyView = (TextView) findViewById(R.id.company);
        companyView.setText(account.company);

        TextView phoneView = (TextView) findViewById(R.id.mobile_phone_number);
        phoneView.setText(account.phone);
        phoneView.setOnClickListener((v) -> {
            dialPhone(account, v);
        });

        TextView emailView = (TextView) findViewById(R.id.email);
        emailView.setText(account.account);
        emailView.setClickable(true);
        emailView.setOnClickListener((v) -> {
            sendEmail(account, v);
        });

        TextView openChatView = (TextView) findViewById(R.id.send_message);
        openChatView.setOnClickListener((v) -> {
            openChat(v);
        });
        // Chat is hidden only when from is 1 and either side is a customer. For example, from=1,
        // lid=0, rid=1 hides chat but shows set-as-salesman below.
        if ((from == 1) && ((lid == 0) || (rid == 0))) {
            openChatView.setVisibility(View.GONE);
        } else {
            openChatView.setVisibility(View.VISIBLE);
        }
        TextView changeSalesmanView = (TextView) findViewById(R.id.change_salesman);
        // A salesman viewing a customer, reached from anywhere but from=1, may pick a different
        // salesman for that customer; the listener is attached only while the view is visible.
        if ((from != 1) && lid == 1 && rid == 0) {
            changeSalesmanView.setVisibility(View.VISIBLE);
            changeSalesmanView.setOnClickListener((v) -> {
                chooseSalesman(v);
            });
        } else {
            changeSalesmanView.setVisibility(View.GONE);
        }

        TextView assignSelfSalesmanView = (TextView) findViewById(R.id.set_as_salesman);
        // A customer viewing a salesman, reached with from=1, may take that salesman as their own.
        if ((from == 1) && lid == 0 && rid == 1) {
            assignSelfSalesmanView.setVisibility(View.VISIBLE);
            assignSelfSalesmanView.setOnClickListener((v) -> {
                assignSalesman(account, v);
            });
        } else {
            assignSelfSalesmanView.setVisibility(View.GONE);
        }
    }

    private void dialPhone(AccountInfo account, View v) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + account.phone));
        startActivity(intent);
    }

    private void sendEmail(AccountInfo account, View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{account.account});
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, getString(R.string.choose_email_client)));
    }

    /**
     * The contact id is passed as a string "cid" for a one-to-one conversation, with from=2
     * marking this screen as the source.
     */
    private void openChat(View v) {
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("cid", String.valueOf(uid));
        intent.putExtra("type", ConversationType.C2C.getCode());
        intent.putExtra("from", 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void chooseSalesman(View v) {
        Intent intent = new Intent(this, ContactsActivity.class);
        // Type 2 limits the picker to salesmen; with no TYPE_ACTION extra, the picker returns the
        // chosen "uid" as its result, handled under request code 0 in onActivityResult.
        intent.putExtra("type", 2);
        startActivityForResult(intent, 0);
    }

    private void assignSalesman(AccountInfo targetAccount, View v) {
        // The viewer becomes the customer side (lid) and the shown contact the salesman side.
        long myUid = AccountSession.INSTANCE.getUid();
        confirmSalesman(myUid, targetAccount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // data is read only on RESULT_OK, when the picker has put the chosen "uid" into it.
            if (resultCode == RESULT_OK) {
                long salesmanId = data.getLongExtra("uid", 0);
                AccountInfo salesman = ContactCache.INSTANCE.findAccount(salesmanId);
                // The salesman must also be in the cache, because the confirmation text needs its
                // name and account.
                if (salesmanId > 0 && salesman != null) {
                    confirmSalesman(uid, salesman);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String lookupRegionName(String assetsFile, String targetCode, String parentCode) {
        InputStream is = null;
        try {
            is = getAssets().open(assetsFile);
            // The whole asset is read into one buffer sized by available() and decoded with the
            // platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String text = new String(buffer);
            // The asset is a JSON array of objects with "code", "parent_code" and "name"; the
            // first match wins.
            JSONArray array = new JSONArray(text);
            for (int ii = 0; ii < array.length(); ++ii) {
                JSONObject jo = array.getJSONObject(ii);
                String currentCode = jo.optString("code");
                // With a parent code, a row matches only if both its code and its parent_code
                // match, so the same child code under different parents stays distinct.
                if (!TextUtils.isEmpty(parentCode)) {
                    String currentParentCode = jo.optString("parent_code");
                    if (currentCode.equals(targetCode) && currentParentCode.equals(parentCode)) {
                        return jo.optString("name");
                    }
                } else {
                    if (currentCode.equals(targetCode)) {
                        return jo.optString("name");
                    }
                }
            }
            // Returns null when nothing matches or when reading or parsing fails; callers store
            // that null as the name.
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void bindRegion(AccountInfo account, TextView regionView) {
        String province = account.province;
        String city = account.city;
        String county = account.county;
        // All three parts are required; if any is empty the region view keeps its layout text.
        if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city) || TextUtils.isEmpty(county)) {
            return;
        }
        Region region = new Region();
        // numeric values are region codes, resolved to names from the bundled assets
        if (TextUtils.isDigitsOnly(province) && TextUtils.isDigitsOnly(city) && TextUtils.isDigitsOnly(county)) {
            region.provinceCode = province;
            region.provinceName = lookupRegionName("region/provinces.json", province, null);
            region.cityCode = city;
            region.cityName = lookupRegionName("region/cities.json", city, province);
            region.countyCode = county;
            region.countyName = lookupRegionName("region/areas.json", county, city);
        } else {
            // Non-numeric values are taken as names already and are shown as they are.
            region.provinceName = province;
            region.cityName = city;
            region.countyName = county;
        }
        regionView.setText(region.toString());
    }

    /**
     * lid is the customer's uid and rightAccount the salesman, whose name and account fill the
     * prompt; cancel only dismisses the dialog.
     */
    private void confirmSalesman(long lid, AccountInfo rightAccount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.select_salesman_tip, rightAccount.name, rightAccount.account));
        builder.setNegativeButton(R.string.alert_cancel, null);
        builder.setPositiveButton(R.string.alert_confirm, (dialog, which) -> onSalesmanConfirmed(lid, rightAccount, dialog, which));
        builder.show();
    }

    private void onSalesmanConfirmed(long lid, AccountInfo right, DialogInterface dialog, int which) {
        setSalesman(lid, right.uid);
    }

    private void setSalesman(long lid, long rid) {
        progressDialog.show();
        ApiClient.INSTANCE.getUserApi().changeSalesman(lid, rid).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                progressDialog.dismiss();
                // Counts as failure on an HTTP error, an empty body, or a body that reports
                // failure itself.
                if (!response.isSuccessful() || response.body() == null || !response.body().isSuccessful()) {
                    Toast.makeText(ContactProfileActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                    return;
                }
                // On success the contact cache is resynced so the new assignment shows up, then
                // this screen closes.
                ContactCache.INSTANCE.syncAccounts();
                finish();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(ContactProfileActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void loadAccount(long uid) {
        progressDialog.show();
        ApiClient.INSTANCE.getUserApi().getAccountInfo(uid).enqueue(new Callback<BaseResponse<AccountInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<AccountInfo>> call, Response<BaseResponse<AccountInfo>> response) {
                progressDialog.dismiss();
                // A failed load only logs; the progress dialog closes and the profile stays empty,
                // with no toast shown.
                if (!response.isSuccessful() || response.body() == null || !response.body().isSuccessful()) {
                    Logger.common(LogFormatter.responseToString(response));
                    return;
                }
                bindProfile(response.body().value);
            }

            @Override
            public void onFailure(Call<BaseResponse<AccountInfo>> call, Throwable t) {
                progressDialog.dismiss();
                t.printStackTrace();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }
}

/*
 * Lets the user pick a salesperson from the contacts screen and an order type from a list, then
 * submits both as an order permission. The contact pick returns through onActivityResult under
 * request code 12, which stores the uid and shows the cached name; the type pick stores its index
 * plus one. The confirm button sends whatever values are current, so customerUid 0 and orderType
 * -1 are sent if nothing was picked. The submission result is only written to the logs.
 */
package com.bralevex.app.order_v2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.message.ContactCache;
import com.bralevex.app.message.ContactsActivity;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order_v2.OrderPermission;
import com.bralevex.app.webservice.user.AccountInfo;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

public class UserOrderPermissionActivity extends BaseActivity {
  private static String TAG = "UserOrderPermissionActivity";

  private LoadingDialog loadingDialog;

  /**
   * -1 until a type is picked; after that it holds a 1-based value.
   */
  private int orderType = -1;
  /**
   * Uid of the picked contact, 0 until a contact is returned.
   */
  private long customerUid;
  private TextView salesNameView;
  private TextView orderTypeView;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_user_order_permission);
    salesNameView = (TextView) findViewById(R.id.sales_name_value_view);
    orderTypeView = (TextView) findViewById(R.id.order_type_value_view);
    loadingDialog = LoadingDialog.createLoadingDialog(this);
    loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

    findViewById(R.id.user_name_layout).setOnClickListener(v -> onSalerLayoutClick(v));
    findViewById(R.id.order_type_layout).setOnClickListener(v -> onOrderTypeLayoutClick(v));
    findViewById(R.id.confirm_button).setOnClickListener(v -> submitPermission(v));

    initActionBar();
  }

  private void onSalerLayoutClick(View view) {
    selectSaller(view);
  }

  private void onOrderTypeLayoutClick(View view) {
    selectOrderType(view);
  }

  /**
   * The loading dialog covers the request. Success and failure both just dismiss it and write a
   * log, with no toast and no finish.
   */
  private void submitPermission(View v) {
    loadingDialog.show();
    OrderPermission permission = new OrderPermission();
    permission.userId = customerUid;
    permission.orderType = orderType;
    ApiClient.INSTANCE.getOrderV2Api()
        .updateOrderPermission(permission)
        .enqueue(new retrofit2.Callback<BaseResponse>() {
          @Override
          public void onResponse(retrofit2.Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
            loadingDialog.dismiss();
            if(response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
              Log.i(TAG, "response is " + LogFormatter.responseToString(response));
            } else {
              Logger.common(LogFormatter.responseToString(response));
            }
          }

          @Override
          public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
            loadingDialog.dismiss();
            Logger.common(LogFormatter.stackTraceToString(t));
          }
        });
  }

  private void initActionBar() {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id != android.R.id.home) {
      return super.onOptionsItemSelected(item);
    } else {
      finish();
      return true;
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 12 matches selectSaller. A cancelled pick or missing data keeps the earlier
    // choice.
    if (resultCode == Activity.RESULT_OK && requestCode == 12 && data != null) {
      // A result without a uid extra sets customerUid to 0, skips the lookup and leaves the
      // previous name on screen.
      customerUid = data.getLongExtra("uid", 0);
      if (customerUid > 0) {
        AccountInfo saller = ContactCache.INSTANCE.findAccount(customerUid);
        if (saller != null) {
          // Shows the account's name, or its account field when the name is empty; if the cache
          // has no entry, the view keeps its old text.
          salesNameView.setText(!TextUtils.isEmpty(saller.name) ? saller.name : saller.account);
        }
      }
    }
  }

  /**
   * Parcelable holder for a uid, an order type and tags. The constructor must read the fields in
   * the same order writeToParcel writes them: long, int, then string array.
   */
  static class PermissionParcel implements Parcelable {
    public long customerUid;
    public int orderType;
    public String[] tags;

    PermissionParcel() {}

    protected PermissionParcel(Parcel in) {
      customerUid = in.readLong();
      orderType = in.readInt();
      tags = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeLong(customerUid);
      dest.writeInt(orderType);
      dest.writeStringArray(tags);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public static final Creator<PermissionParcel> CREATOR = new Creator<PermissionParcel>() {
      @Override
      public PermissionParcel createFromParcel(Parcel in) {
        return new PermissionParcel(in);
      }

      @Override
      public PermissionParcel[] newArray(int size) {
        return new PermissionParcel[size];
      }
    };
  }

  public void selectSaller(View v) {
    Intent intent = new Intent(this, ContactsActivity.class);
    // Opens ContactsActivity with a type extra of 2 for a result under request code 12, which
    // onActivityResult reads back.
    intent.putExtra("type", 2);
    startActivityForResult(intent, 12);
  }

  public void selectOrderType(View view) {
    new AlertDialog.Builder(this).setTitle(R.string.order_v2_order_type)
        .setItems(R.array.order_type, (dialog, which) -> onOrderTypeSelected(dialog, which))
        .show();
  }

  private void onOrderTypeSelected(DialogInterface dialog, int which) {
    // The dialog's index is 0-based and the stored value is 1-based, so the first item gives
    // orderType 1; the label comes from the same R.array.order_type array.
    orderType = which + 1;
    orderTypeView.setText(getResources().getStringArray(R.array.order_type)[which]);
  }
}

/*
 * Collects a customer, an order type, a goods code or feed, a designated day and optional
 * attachments, then submits them as a new order. Each picker stores its value and calls
 * updateCreateButtonState, which enables the create button once customer, type, day and code are
 * all set. Customer and attachment pickers return through onActivityResult under request codes 0
 * and 1. A feed passed in the launch intent fixes the type at 3 and the code at the feed's.
 * createOrder posts the body to the order API and, on success, posts an OrderPlaceholder on the
 * default bus and finishes.
 */
package com.bralevex.app.order_v2;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.message.ContactCache;
import com.bralevex.app.message.ContactsActivity;
import com.bralevex.app.search.TextSearchActivity;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.webservice.order_v2.CreateOrderBody;
import com.bralevex.app.webservice.order_v2.CreateOrderValue;
import com.bralevex.app.webservice.order_v2.SimpleOrderAttachment;
import com.bralevex.app.webservice.user.AccountInfo;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreateOrderActivity extends BaseActivity {

    private TextView customerNameView;
    private TextView customerCompanyView;
    private TextView orderTypeView;
    private TextView feedCodeView;
    private TextView designatedTimeView;
    private TextView createOrderButton;

    private LoadingDialog loadingDialog;
    /**
     * 1-based index into R.array.order_type; -1 means no type is chosen yet, which keeps the
     * create button disabled. Example: the dialog's first row (which = 0) stores 1.
     */
    private int orderTypeIndex = -1;
    /**
     * Zero until a customer is known; updateCreateButtonState requires it to be above zero.
     */
    private long customerId;

    /**
     * When non-null, createOrder sends its fid as goodsId instead of the typed code; every
     * order-type change resets it to null.
     */
    private Feed feed;

    /**
     * Local midnight of the chosen day in epoch millis; zero until a later day is picked.
     */
    private long designatedTimeMillis;

    /**
     * Last list returned by OrderAttachmentActivity, null until that screen returns one; it is
     * passed back on the next visit so editing continues from it.
     */
    private ArrayList<OrderAttachmentAdapter.Attachment> attachments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_order);

        // Optional; without a feed the user picks type, code and customer.
        feed = getIntent().getParcelableExtra("feed");

        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // feedCodeView already exists here because onCreate has run initViews.
        if (intent != null) {
            // A missing extra sets feed to null without touching the shown code, so createOrder
            // would then send that shown text as goodsCode.
            feed = intent.getParcelableExtra("feed");
            if (feed != null) {
                feedCodeView.setText(feed.code);
                updateCreateButtonState();
            }
        }
    }

    private void initViews() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        customerNameView = (TextView) findViewById(R.id.customer_name);
        customerCompanyView = (TextView) findViewById(R.id.customer_company);
        orderTypeView = (TextView) findViewById(R.id.order_type);
        feedCodeView = (TextView) findViewById(R.id.feed_code);

        if (feed != null) {
            // With session role 0 the signed-in account itself becomes the customer and the
            // customer row is disabled; other roles still pick a customer.
            if (AccountSession.INSTANCE.getRole() == 0) {
                customerId = AccountSession.INSTANCE.getUid();
                findViewById(R.id.customer_container).setEnabled(false);
                customerNameView.setText(AccountSession.INSTANCE.getName());
                customerCompanyView.setText(AccountSession.INSTANCE.getCompany());
            }
            findViewById(R.id.order_type_container).setEnabled(false);
            // Feed orders get type 3; the lookup subtracts 1, so the third array entry is shown,
            // and the type row is disabled.
            orderTypeIndex = 3;
            orderTypeView.setText(getResources().getStringArray(R.array.order_type)[orderTypeIndex - 1]);
            feedCodeView.setText(feed.code);
        }

        designatedTimeView = (TextView) findViewById(R.id.order_designated_time);
        createOrderButton = (TextView) findViewById(R.id.create_order_button);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the customer picker from selectCustomer, 1 the attachment editor from
        // addAttachment; any other OK result only rechecks the button.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                if (data != null) {
                    // A missing extra yields 0, which disables the button even though the
                    // previously shown name stays.
                    customerId = data.getLongExtra("customer_uid", 0);
                    if (customerId > 0) {
                        AccountInfo account = ContactCache.INSTANCE.findAccount(customerId);
                        // Shows the account's name, falling back to its account string when the
                        // name is empty; an account missing from ContactCache leaves the old text.
                        if (account != null) {
                            customerNameView.setText(!TextUtils.isEmpty(account.name) ? account.name : account.account);
                            customerCompanyView.setText(account.company);
                        }
                    }
                }
            } else if (requestCode == 1) {
                if (data != null) {
                    attachments = data.getParcelableArrayListExtra("attachment_list");
                    TextView attachmentNumberView = (TextView) findViewById(R.id.attachment_count);
                    if (attachments != null && attachments.size() > 0) {
                        // Up to 99 shows as digits and 100 or more as an ellipsis: 7 shows "7",
                        // 120 shows "…". A null or empty list hides the counter.
                        attachmentNumberView.setText(attachments.size() < 100 ? String.valueOf(attachments.size()) : "…");
                        attachmentNumberView.setVisibility(View.VISIBLE);
                    } else {
                        attachmentNumberView.setVisibility(View.GONE);
                    }
                }
            }
            updateCreateButtonState();
        }
    }

    public void selectCustomer(View view) {
        Intent intent = new Intent(this, ContactsActivity.class);
        // Opens the contact list with type 3 under request code 0; the chosen uid comes back as
        // "customer_uid".
        intent.putExtra("type", 3);

        startActivityForResult(intent, 0);
    }

    public void selectOrderType(View view) {
        String[] options = getResources().getStringArray(R.array.order_type);
        // Only the first four entries of R.array.order_type are offered, so the array must hold at
        // least four; a row's position plus one becomes orderTypeIndex.
        String[] dialogOptions = new String[4];
        for (int i = 0; i < dialogOptions.length; i++) {
            dialogOptions[i] = options[i];
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.order_v2_order_type)
                .setItems(dialogOptions, (dialog, which) -> onOrderTypeSelected(dialogOptions, dialog, which)).show();
    }

    private void onOrderTypeSelected(String dialogOptions[], DialogInterface dialog, int which) {
        orderTypeIndex = which + 1;
        orderTypeView.setText(dialogOptions[which]);
        // Types above 2 pick the feed through search, the others take a typed-in feed code
        if (orderTypeIndex > 2) {
            // Both branches drop any chosen feed and clear the code, so a code picked under the
            // earlier type is never sent with the new one.
            feed = null;
            feedCodeView.setText("");
            findViewById(R.id.feed_code_container).setOnClickListener(this::openFeedSearch);
        }
        else {
            feed = null;
            feedCodeView.setText("");
            findViewById(R.id.feed_code_container).setOnClickListener(this::showFeedCodeInput);
        }
        updateCreateButtonState();
    }

    private void openFeedSearch(View view) {
        // Started without requesting a result; feed changes only when a "feed" extra reaches
        // onNewIntent.
        Intent intent = new Intent(this, TextSearchActivity.class);
       startActivity(intent);
    }

    private void showFeedCodeInput(View view) {
        showFeedCodeDialog();
    }

    private void showFeedCodeDialog() {
        // The frame holds the input with side margins; getRootView on the unattached input climbs
        // to this frame, so the frame with its margins becomes the dialog's view.
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        EditText feedCodeInput = new EditText(this);
        FrameLayout.LayoutParams inputLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        inputLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        inputLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        feedCodeInput.setLayoutParams(inputLayoutParams);
        frameLayout.addView(feedCodeInput);

        new AlertDialog.Builder(this).setTitle(R.string.order_v2_step_feed_code).setPositiveButton(R.string.alert_confirm, (dialog, which) -> onFeedCodeConfirmed(feedCodeInput, dialog, which)).setNegativeButton(R.string.alert_cancel, null).setView(feedCodeInput.getRootView()).show();
    }

    private void onFeedCodeConfirmed(EditText feedCodeInput, DialogInterface dialog, int which) {
        // The typed text is shown as-is and later sent as goodsCode, since feed is null after a
        // type change; empty text keeps the button disabled.
        feedCodeView.setText(feedCodeInput.getText().toString());
        updateCreateButtonState();
    }

    public void selectOrderDesignatedTime(View view) {
        Calendar calendar = Calendar.getInstance();
        // The picker opens on today in the device calendar.
        new DatePickerDialog(this, (view1, year, month, dayOfMonth) -> onDateSet(view1, year, month, dayOfMonth), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The deprecated Date constructor counts years from 1900, hence the subtraction; the
        // result is local midnight of the chosen day.
        Date date = new Date(year - 1900, month, dayOfMonth);

        // Midnight of today already lies before now, so today is rejected along with past days and
        // only later days are stored.
        if (date.getTime() < System.currentTimeMillis()) {
            Toast.makeText(this, R.string.order_designated_time_error, Toast.LENGTH_SHORT).show();
            return;
        }
        designatedTimeMillis = date.getTime();
        designatedTimeView.setText(SimpleDateFormat.getDateInstance().format(date));
        updateCreateButtonState();
    }

    public void addAttachment(View view) {
        Intent intent = new Intent(this, OrderAttachmentActivity.class);
        // attachments may still be null here; the editor returns its full list under the same key
        // with request code 1.
        intent.putParcelableArrayListExtra("attachment_list", attachments);
        startActivityForResult(intent, 1);
    }

    public void createOrder(View view) {
        // The dialog stays up until one of the two callbacks dismisses it.
        loadingDialog.show();
        CreateOrderBody body = new CreateOrderBody();
        body.orderType = orderTypeIndex;
        body.customerID = customerId;
        body.orderDesignatedTime = designatedTimeMillis;
        // A chosen feed sends its fid as goodsId and no goodsCode; otherwise the code view's text
        // goes as goodsCode.
        if(feed != null) body.goodsId = feed.fid;
        else body.goodsCode = feedCodeView.getText().toString();

        body.attachments = toSimpleAttachments();

        ApiClient.INSTANCE.getOrderV2Api()
                .createOrder(body)
                .enqueue(new retrofit2.Callback<BaseResponse<CreateOrderValue>>() {
                    @Override
                    public void onResponse(retrofit2.Call<BaseResponse<CreateOrderValue>> call, retrofit2.Response<BaseResponse<CreateOrderValue>> response) {
                        loadingDialog.dismiss();
                        // Success needs an HTTP success, a body and the body's own success flag;
                        // if any is missing a failure toast shows and the raw response is logged.
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                            Toast.makeText(CreateOrderActivity.this, R.string.order_v2_create_order_successfully, Toast.LENGTH_SHORT).show();
                            // Notifies default-bus subscribers that an order was created, before
                            // the screen closes.
                            BusType.DEFAULT.getBus().post(new OrderPlaceholder());
                            finish();
                        } else {
                            Toast.makeText(CreateOrderActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<BaseResponse<CreateOrderValue>> call, Throwable t) {
                        loadingDialog.dismiss();
                        // Transport failures get a network message, distinct from the one for
                        // server rejections.
                        Toast.makeText(CreateOrderActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    private void updateCreateButtonState() {
        // Attachments are optional; the code is read from the view, so a feed counts through the
        // code it displays.
        createOrderButton.setEnabled(customerId > 0 && orderTypeIndex > 0 && designatedTimeMillis > 0 && !TextUtils.isEmpty(feedCodeView.getText()));
    }

    private List<SimpleOrderAttachment> toSimpleAttachments() {
        // Returns null rather than an empty list when there are no attachments; null or empty text
        // and url become "" in each entry.
        if (attachments != null && attachments.size() > 0) {
            List<SimpleOrderAttachment> simpleOrderAttachmentArrayList = new ArrayList<>();
            for (OrderAttachmentAdapter.Attachment attachment : attachments) {
                SimpleOrderAttachment simpleOrderAttachment = new SimpleOrderAttachment();
                simpleOrderAttachment.orderAttachmentContentType = attachment.type;
                simpleOrderAttachment.orderAttachmentContent = !TextUtils.isEmpty(attachment.text) ?  attachment.text : "";
                simpleOrderAttachment.orderAttachmentUrl = !TextUtils.isEmpty(attachment.url) ?  attachment.url : "";
                simpleOrderAttachmentArrayList.add(simpleOrderAttachment);
            }
            return simpleOrderAttachmentArrayList;
        }
        return null;
    }

}

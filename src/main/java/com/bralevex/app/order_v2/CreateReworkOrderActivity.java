/*
 * Creates a rework order linked to an existing order passed in as "rework_order". initViews copies
 * that order's customer and goods code into the form, fixes the type at 5, and shows the
 * original's id in an extra row that opens its details. The day, customer and attachments stay
 * editable; customer and attachment results return through onActivityResult under request codes 0
 * and 1, and each change calls updateCreateButtonState. createOrder sends the body to the rework
 * endpoint with associatedOrderId set to the original order's id.
 */
package com.bralevex.app.order_v2;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.message.ContactCache;
import com.bralevex.app.message.ContactsActivity;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order_v2.CreateOrderBody;
import com.bralevex.app.webservice.order_v2.CreateOrderValue;
import com.bralevex.app.webservice.order_v2.Order;
import com.bralevex.app.webservice.order_v2.SimpleOrderAttachment;
import com.bralevex.app.webservice.user.AccountInfo;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreateReworkOrderActivity extends BaseActivity {

    private TextView customerNameView;
    private TextView customerCompanyView;
    private TextView orderTypeView;
    private TextView goodsCodeView;
    private TextView attachmentOrderView;
    private TextView designatedTimeView;
    private TextView createOrderButton;

    private LoadingDialog loadingDialog;
    /**
     * Fixed rework type; nothing in this class changes it, so the shown type is array index 4.
     */
    private int orderType = 5;
    /**
     * Starts as the original order's customer; a pick from the contact list may replace it.
     */
    private long customerId;

    private Order reworkOrder;

    /**
     * Local midnight of the chosen day; zero until one is picked, which keeps the button disabled.
     */
    private long designatedTimeMillis;

    /**
     * Last list returned by OrderAttachmentActivity; null until that screen returns one.
     */
    private ArrayList<OrderAttachmentAdapter.Attachment> attachments;
    /**
     * -1 until initViews copies the original order's type.
     */
    private int originalOrderType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_order);

        // Must be non-null, because initViews dereferences it right away.
        reworkOrder = getIntent().getParcelableExtra("rework_order");

        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Only the field changes: the views and customerId keep what initViews set and the new
            // order's type is not overwritten, while createOrder and openOriginalOrder use its id.
            reworkOrder = intent.getParcelableExtra("rework_order");
        }
    }

    private void initViews() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        customerNameView = (TextView) findViewById(R.id.customer_name);
        customerCompanyView = (TextView) findViewById(R.id.customer_company);
        orderTypeView = (TextView) findViewById(R.id.order_type);
        goodsCodeView = (TextView) findViewById(R.id.feed_code);

        findViewById(R.id.order_type_container).setClickable(false);

        FrameLayout attachmentOrderContainer = (FrameLayout) findViewById(R.id.attachment_order_container);
        attachmentOrderContainer.setVisibility(View.VISIBLE);
        // Tapping the linked-order row opens the original order's details.
        attachmentOrderContainer.setOnClickListener(v -> {
            openOriginalOrder(v);
        });
        attachmentOrderView = (TextView) findViewById(R.id.attachment_order_view);
        attachmentOrderView.setText(reworkOrder.getOrderIdDisplay());
        // The rework order takes the fixed rework type; the original type is kept aside
        originalOrderType = reworkOrder.orderType;
        reworkOrder.orderType = orderType;
        // customerInfo must be non-null; the original's customer becomes the default customer.
        customerId = reworkOrder.customerInfo.uid;
        customerNameView.setText(reworkOrder.customerInfo.name);
        customerCompanyView.setText(reworkOrder.customerInfo.company);
        // orderType is 5 here, so this reads array index 4.
        orderTypeView.setText(getResources().getStringArray(R.array.order_type)[reworkOrder.orderType - 1]);
        // goodsCode takes priority; with neither goodsCode nor goodsInfo the code stays empty and
        // the create button cannot be enabled.
        if(reworkOrder.goodsCode != null) goodsCodeView.setText(reworkOrder.goodsCode);
        else if(reworkOrder.goodsInfo != null) goodsCodeView.setText(reworkOrder.goodsInfo.code);
        goodsCodeView.setClickable(false);

        designatedTimeView = (TextView) findViewById(R.id.order_designated_time);
        createOrderButton = (TextView) findViewById(R.id.create_order_button);

    }

    private void openOriginalOrder(View v) {
        Intent intent = new Intent(this, OrderDetailActivity.class);
        intent.putExtra("order_id", reworkOrder.orderId);
        // The detail screen gets the original's id with rework_enable set to false.
        intent.putExtra("rework_enable", false);
        startActivity(intent);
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
        if (resultCode == RESULT_OK) {
            // Request code 0 is the customer picker, 1 the attachment editor; any OK result
            // rechecks the button afterwards.
            if (requestCode == 0) {
                if (data != null) {
                    // A missing extra yields 0, which disables the button while the old name stays
                    // shown.
                    customerId = data.getLongExtra("customer_uid", 0);
                    if (customerId > 0) {
                        AccountInfo account = ContactCache.INSTANCE.findAccount(customerId);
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
                        // 120 shows "…".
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
        intent.putExtra("type", 3);

        startActivityForResult(intent, 0);
    }

    public void selectOrderDesignatedTime(View view) {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, (view1, year, month, dayOfMonth) -> onDateSet(view1, year, month, dayOfMonth), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Years count from 1900 in this Date constructor; the result is local midnight of the
        // chosen day.
        Date date = new Date(year - 1900, month, dayOfMonth);

        // Today's midnight is already past, so only later days are accepted.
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
        intent.putParcelableArrayListExtra("attachment_list", attachments);
        startActivityForResult(intent, 1);
    }

    public void createOrder(View view) {
        loadingDialog.show();
        CreateOrderBody body = new CreateOrderBody();
        body.orderType = orderType;
        body.customerID = customerId;
        body.orderDesignatedTime = designatedTimeMillis;
        // Links the new order to the original it reworks.
        body.associatedOrderId = reworkOrder.orderId;
        // Sends the code shown: the original's goodsCode, else its goods' code.
        body.goodsCode = goodsCodeView.getText().toString();

        body.attachments = toSimpleAttachments();

        // Success needs an HTTP success, a body and the body's own success flag; otherwise a
        // failure toast shows and the response is logged.
        ApiClient.INSTANCE.getOrderV2Api().createReworkOrder(body).enqueue(new retrofit2.Callback<BaseResponse<CreateOrderValue>>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse<CreateOrderValue>> call, retrofit2.Response<BaseResponse<CreateOrderValue>> response) {
                loadingDialog.dismiss();
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    Toast.makeText(CreateReworkOrderActivity.this, R.string.order_v2_create_order_successfully, Toast.LENGTH_SHORT).show();
                    BusType.DEFAULT.getBus().post(new OrderPlaceholder());
                    finish();
                } else {
                    Toast.makeText(CreateReworkOrderActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse<CreateOrderValue>> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(CreateReworkOrderActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void updateCreateButtonState() {
        // orderType is always 5, so customer, day and shown code decide; attachments are optional.
        createOrderButton.setEnabled(customerId > 0 && orderType > 0 && designatedTimeMillis > 0 && !TextUtils.isEmpty(goodsCodeView.getText()));
    }

    private List<SimpleOrderAttachment> toSimpleAttachments() {
        // Returns null when there are no attachments; null or empty text and url become "".
        if (attachments != null && attachments.size() > 0) {
            List<SimpleOrderAttachment> simpleOrderAttachmentArrayList = new ArrayList<>();
            for (OrderAttachmentAdapter.Attachment attachment : attachments) {
                SimpleOrderAttachment simpleOrderAttachment = new SimpleOrderAttachment();
                simpleOrderAttachment.orderAttachmentContentType = attachment.type;
                simpleOrderAttachment.orderAttachmentContent = !TextUtils.isEmpty(attachment.text) ? attachment.text : "";
                simpleOrderAttachment.orderAttachmentUrl = !TextUtils.isEmpty(attachment.url) ? attachment.url : "";
                simpleOrderAttachmentArrayList.add(simpleOrderAttachment);
            }
            return simpleOrderAttachmentArrayList;
        }
        return null;
    }

}

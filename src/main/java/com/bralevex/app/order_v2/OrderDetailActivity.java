/*
 * Shows one order's details and lets the user act on it through server calls. The order is found
 * by an order id extra or by a link string. Creation reads the intent flags, builds the list
 * header, starts the QR image task and fetches the order. When the order arrives, the step names
 * are looked up and the header is bound; with for_process_order 1 the order is also taken over and
 * then fetched again. Role 0 also loads attachments into the list, and role 1 loads permissions
 * and gets handlers for the designated time, goods code, color, completion and rework. Edits patch
 * the header in place on success, and completing the order closes the screen.
 */
package com.bralevex.app.order_v2;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QrCodeUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.message.ContactCache;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order_v2.Order;
import com.bralevex.app.webservice.order_v2.OrderAttachment;
import com.bralevex.app.webservice.order_v2.OrderDesignatedTimeBody;
import com.bralevex.app.webservice.order_v2.OrderIdBody;
import com.bralevex.app.webservice.order_v2.OrderPermission;
import com.bralevex.app.webservice.order_v2.OrderStep;
import com.bralevex.app.webservice.order_v2.Permissions;
import com.bralevex.app.webservice.order_v2.ProcessBodyId;
import com.bralevex.app.webservice.order_v2.UpdateOrderColorBody;
import com.bralevex.app.webservice.order_v2.UpdateOrderGoodsBody;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;
import com.bralevex.app.message.model.ChatUser2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Retrofit on Android runs enqueue callbacks on the main thread, so the fields below are read and
 * replaced on the UI thread only. The order field stays null until the first successful fetch, and
 * several handlers read it without checking.
 */
public class OrderDetailActivity extends BaseActivity {

    /**
     * -1 means no usable id. initAndLoadOrder stops after an alert while it is still -1, and
     * processOrder, processOrderById and openAttachments each check it before acting.
     */
    private long orderId = -1;
    /**
     * One dialog is shared by the order load, the takeover calls and the edit requests. A load
     * that is followed by a takeover keeps it showing until the takeover callback dismisses it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Read from the for_process_order extra. 1 takes the order over right after the first load. 2
     * turns off editing in the date picker and in the step, requirement and attachment screens. 0,
     * the default, does neither.
     */
    private int forProcessOrder = 0;
    /**
     * Receives the generated QR bitmap from QrDecodeTask; onDestroy recycles that bitmap.
     */
    private SimpleDraweeView infoImageView;
    /**
     * Taken from the intent, not from the order. When true it shows the cancel reason row and
     * hides the complete action.
     */
    private boolean cancelled;
    /**
     * Replaced on each successful load. The goods code and color edits patch its goodsCode and
     * orderColor after the server accepts the change.
     */
    private Order order = null;
    private View headerView;
    /**
     * The step list is fetched once. loadOrder tests it for null to tell the first load apart from
     * the reload that follows a takeover.
     */
    private List<OrderStep> orderSteps;
    /**
     * This is the row linking to the associated order, and it is shown only when the order has
     * one.
     */
    private RelativeLayout attachmentContainer;
    private OrderAttachmentAdapter adapter;
    /**
     * Kept so onDestroy can cancel the request if it is still pending.
     */
    private Call<BaseResponse<List<OrderAttachment>>> attachmentsCall;
    /**
     * The step index sent by processOrder, set by the selector dialog to either the current step
     * or the one after it.
     */
    private int selectedStep;
    /**
     * Kept so onDestroy can cancel the request if it is still pending.
     */
    private Call<BaseResponse<Permissions>> permissionsCall;
    private final long hourMillis = 60 * 60 * 1000;
    private final long dayMillis = 24 * 60 * 60 * 1000;
    /**
     * Starts false and becomes true only after a permission reply with step0 or step1 equal to 1,
     * or when the signed-in user created the order. Only openRequirement reads it, so a tap before
     * the reply arrives opens the requirement read-only.
     */
    private boolean editable = false;
    /**
     * Defaults to true. Linked orders are opened with false, so the rework row never shows on
     * them.
     */
    private boolean reworkEnable;
    /**
     * Comes from the intent. Together with reworkEnable and the absence of a linked order, it
     * decides whether role 1 sees the rework row.
     */
    private boolean completed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because initAndLoadOrder looks up list_view in it.
        setContentView(R.layout.activity_order_detail_v2);
        initAndLoadOrder();
    }

    private long getOrderIdFromIntent(Intent intent) {
        long orderId = intent.getLongExtra("order_id",-1);
        if (orderId == -1) {
            String qrCodeInfo = intent.getStringExtra("order_extra_schema");
            if (qrCodeInfo != null) {
                Log.i("OrderDetailActivity","info string is " + qrCodeInfo);
                // Strips the prefix by its length without comparing the characters, so the tail
                // must be the decimal id. decodeOrderQrCode writes the link in that same form.
                qrCodeInfo = qrCodeInfo.substring("exampleapp://order/".length());
                Log.i("OrderDetailActivity", "id string is " + qrCodeInfo);
                try {
                    orderId = Long.parseLong(qrCodeInfo);
                } catch (NumberFormatException e) {
                    // not a number: orderId stays -1 and the invalid-id alert below shows
                }
            }
        }
        return orderId;
    }

    /**
     * Reads the flags and the id before building any views. When the id is invalid it returns
     * early, leaving headerView, adapter and infoImageView unset. loadOrder's callback later binds
     * into the headerView and attachmentContainer created here.
     */
    private void initAndLoadOrder() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        Intent intent = getIntent();
        // The intent flags are read once here, and later reloads do not change them.
        forProcessOrder = intent.getIntExtra("for_process_order",0);
        cancelled = intent.getBooleanExtra("cancelled",false);
        completed = intent.getBooleanExtra("completed",false);
        // Defaults to true, so only callers that pass false hide rework.
        reworkEnable = intent.getBooleanExtra("rework_enable",true);
        orderId = getOrderIdFromIntent(intent);
        // Without an id nothing is loaded or built. The dialog's only button closes the screen.
        if (orderId == -1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.order_v2_invalidate_order_id)
                    .setNegativeButton(R.string.alert_confirm, (dialog, which) -> {
                        finish();
                    }).show();
            return;
        }
        ListView listView = (ListView)findViewById(R.id.list_view);
        adapter = new OrderAttachmentAdapter(this, new VoiceMessageHelper(this), false);
        listView.setAdapter(adapter);
        // Inflated without a parent and added as a list header, so the order details scroll
        // together with the attachment rows below them.
        headerView = LayoutInflater.from(this).inflate(R.layout.activity_order_detail_header_v2,null);
        headerView.findViewById(R.id.cancel_reason_container).setVisibility(cancelled ? View.VISIBLE : View.GONE);
        listView.addHeaderView(headerView);
        // A blank footer as wide as the list (-1 is MATCH_PARENT) and one vertical margin tall,
        // leaving space after the last row.
        View header2 = new View(this);
        header2.setLayoutParams(new AbsListView.LayoutParams(-1, getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)));
        listView.addFooterView(header2);
        attachmentContainer = (RelativeLayout)headerView.findViewById(R.id.order_attachment_container);
        infoImageView = (SimpleDraweeView)headerView.findViewById(R.id.info_image_view);
        // Starts the background QR render before the order request; the two run independently of
        // each other.
        decodeOrderQrCode();
        loadOrder(orderId);
        // Only role 0 sees attachments inline in this list. Other roles get no list dividers and
        // reach attachments through the header entry instead.
        if (AccountSession.INSTANCE.getRole() == 0) {
            loadAttachments(orderId);
        } else {
            ((ListView)findViewById(R.id.list_view)).setDivider(null);
        }
    }

    /**
     * Looks up the steps for the type and binds the header. It then either starts the takeover,
     * leaving the loading dialog for processOrderById to dismiss, or dismisses the dialog itself.
     */
    private void loadOrderSteps(int orderType) {
        orderSteps = OrderStepProvider.getInstance().getSteps(orderType);
        bindOrderInfo(order,orderSteps);
        if (forProcessOrder == 1) {
            processOrderById(orderId);
        } else {
            loadingDialog.dismiss();
        }
    }

    /**
     * Shows the loading dialog and fetches the order. The dialog stays up until the header is
     * bound or until a following takeover call answers.
     */
    private void loadOrder(long orderId) {
        loadingDialog.show();
        ApiClient.INSTANCE.getOrderV2Api().getOrder(orderId).enqueue(new Callback<BaseResponse<Order>>() {
            @Override
            public void onResponse(Call<BaseResponse<Order>> call, Response<BaseResponse<Order>> resp) {
                // Success needs an HTTP success, a body and the body's own success flag. Any other
                // outcome toasts and logs the raw response.
                if (resp.isSuccessful() && resp.body() != null && resp.body().isSuccessful()) {
                    order = resp.body().value;
                    // For role 1, editing rights are requested again on every load, keyed by the
                    // order type and the creator's uid.
                    if (AccountSession.INSTANCE.getRole() == 1) {
                        loadPermissions(order.orderType,order.userInfo.uid);
                    }
                    // With a takeover requested, the first load finds orderSteps null and goes
                    // through loadOrderSteps into processOrderById. The reload after a successful
                    // takeover finds the steps cached and only rebinds, so the order is not
                    // processed twice.
                    if (forProcessOrder == 1) {
                        if (orderSteps == null) {
                            loadOrderSteps(order.orderType);
                        } else {
                            bindOrderInfo(order,orderSteps);
                            loadingDialog.dismiss();
                        }
                    } else {
                        // With forProcessOrder not 1, loadOrderSteps binds the header and
                        // dismisses the dialog.
                        loadOrderSteps(order.orderType);
                    }

                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(OrderDetailActivity.this,R.string.order_v2_fetch_order_failed,Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(resp));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<Order>> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(OrderDetailActivity.this,R.string.network_error,Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Fills the adapter under the header. Failures are only logged and leave the list as it was.
     */
    private void loadAttachments(long orderId) {
        attachmentsCall = ApiClient.INSTANCE.getOrderV2Api().getOrderAttachments(orderId);
        attachmentsCall.enqueue(new Callback<BaseResponse<List<OrderAttachment>>>() {
            @Override
            public void onResponse(Call<BaseResponse<List<OrderAttachment>>> call, Response<BaseResponse<List<OrderAttachment>>> resp) {
                if (resp.isSuccessful() && resp.body() != null && resp.body().isSuccessful()) {
                    List<OrderAttachment> list = resp.body().value;
                    // toAttachmentItems gives null for a null or empty list, and that null is
                    // handed to the adapter unchanged.
                    adapter.setAttachments(toAttachmentItems(list));

                } else {
                    Logger.common(LogFormatter.responseToString(resp));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<List<OrderAttachment>>> call, Throwable t) {
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * ownerUid is the order creator's uid, passed in from the loaded order. The request itself is
     * keyed by the signed-in user's uid and the order type.
     */
    private void loadPermissions(int orderType, long ownerUid) {
        permissionsCall = ApiClient.INSTANCE.getOrderV2Api().getPermissions(AccountSession.INSTANCE.getUid(),orderType);
        permissionsCall.enqueue(new Callback<BaseResponse<Permissions>>() {
            @Override
            public void onResponse(Call<BaseResponse<Permissions>> call, Response<BaseResponse<Permissions>> resp) {
                if (resp.isSuccessful() && resp.body() != null && resp.body().isSuccessful()) {
                    Permissions p = resp.body().value;
                    // For example, step0 0, step1 0 and an ownerUid equal to the session uid give
                    // true. A failed reply leaves the previous value in place.
                    editable = p.step0 == 1 || p.step1 == 1 || ownerUid == AccountSession.INSTANCE.getUid();
                } else {
                    Logger.common(LogFormatter.responseToString(resp));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<Permissions>> call, Throwable t) {
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });

    }

    /**
     * Maps server attachments to adapter rows one to one and keeps their order. Null or empty
     * input yields null rather than an empty list.
     */
    private ArrayList<OrderAttachmentAdapter.Attachment> toAttachmentItems(List<OrderAttachment> list) {
        if (list != null && list.size() > 0) {
            ArrayList<OrderAttachmentAdapter.Attachment> items = new ArrayList<>();
            for (OrderAttachment attachment : list) {
                OrderAttachmentAdapter.Attachment item = new OrderAttachmentAdapter.Attachment();
                item.id = attachment.orderAttachmentId;
                item.type = attachment.orderAttachmentContentType;
                item.text = attachment.orderAttachmentContent;
                item.url = attachment.orderAttachmentUrl;
                item.createdAt = attachment.orderAttachmentCreateTime;
                if (attachment.orderAttachmentUserInfo != null) {
                    // The chat user gets the uid as text and the display name, which falls back to
                    // the account when the name is null or empty.
                    item.user = new ChatUser2(String.valueOf(attachment.orderAttachmentUserInfo.uid),
                            TextUtils.isEmpty(attachment.orderAttachmentUserInfo.name) ? attachment.orderAttachmentUserInfo.account : attachment.orderAttachmentUserInfo.name,
                            attachment.orderAttachmentUserInfo.avatar);
                } else {
                    // An attachment without user info is credited to the cached contact with id 0.
                    item.user = ContactCache.INSTANCE.getContact(0);
                }
                items.add(item);
            }
            return items;
        }
        return null;
    }

    /**
     * Fills the header from the order and wires its click handlers. It runs again on each reload,
     * so it sets visibility in both branches. setOnClickListener replaces any earlier listener
     * rather than adding another.
     */
    private void bindOrderInfo(Order order, List<OrderStep> orderSteps) {
        TextView customerNameText = (TextView)headerView.findViewById(R.id.customer_name_value_view);
        TextView customerCompanyText = (TextView)headerView.findViewById(R.id.customer_company_value_view);
        TextView orderIdText = (TextView)headerView.findViewById(R.id.order_id_value_view);
        TextView creatorText = (TextView)headerView.findViewById(R.id.order_creator_value_view);
        TextView orderTypeText = (TextView)headerView.findViewById(R.id.order_type_view);
        TextView codeText = (TextView)headerView.findViewById(R.id.goods_color_text);
        TextView associatedOrderIdText = (TextView)headerView.findViewById(R.id.order_attachment_id_text);
        String[] orderTypes = getResources().getStringArray(R.array.order_type);
        // The linked-order row appears only when the order carries associated order info.
        if (order.associatedOrderInfo != null) {
            attachmentContainer.setVisibility(View.VISIBLE);
            associatedOrderIdText.setText(order.associatedOrderInfo.getOrderIdDisplay());
            attachmentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens another instance of this screen for the linked order with
                    // rework_enable false, so a rework cannot be started from there.
                    Intent orderDetailIntent = new Intent(OrderDetailActivity.this,OrderDetailActivity.class);
                    orderDetailIntent.putExtra("order_id",order.associatedOrderInfo.orderId);
                    orderDetailIntent.putExtra("rework_enable",false);
                    startActivity(orderDetailIntent);
                }
            });
        } else {
            attachmentContainer.setVisibility(View.GONE);
        }
        if (orderSteps != null) {
            // orderType is 1-based into the order_type array, so type 2 reads entry 1. The current
            // step index picks the step name, and a fallback string shows when that step has no
            // name.
            orderTypeText.setText(String.format("[%s] %s%s",orderTypes[order.orderType - 1],getString(R.string.order_v2_now),orderSteps.get(order.orderCurrentStep).getStepName() == null ? getString(R.string.order_v2_not_start) : orderSteps.get(order.orderCurrentStep).getStepName()));
        }
        if (cancelled) {
            TextView cancelReasonText = (TextView)headerView.findViewById(R.id.cancel_reason);
            cancelReasonText.setText(order.cancelReason);
        }
        if (order.customerInfo != null) {
            customerNameText.setText(order.customerInfo.name);
            customerCompanyText.setText(order.customerInfo.company);
        }
        if (order.userInfo != null) {
            creatorText.setText(order.userInfo.name);
        }
        orderIdText.setText(order.getOrderIdDisplay());
        codeText.setText(order.orderColor);
        // The goods block shows when either the linked order's goods or the order's own goods has
        // a title. When the linked goods are present, they supply every field below.
        if ((order.associatedOrderInfo != null && order.associatedOrderInfo.goodsInfo != null && order.associatedOrderInfo.goodsInfo.title != null) || (order.goodsInfo != null && order.goodsInfo.title != null)) {
            headerView.findViewById(R.id.goods_info_constainer).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.goods_info_constainer_divder).setVisibility(View.VISIBLE);
            TextView goodsTitleText = (TextView)headerView.findViewById(R.id.goods_title_value_view);
            SimpleDraweeView goodsImageView = (SimpleDraweeView)headerView.findViewById(R.id.goods_info_image_view);
            if (order.associatedOrderInfo != null && order.associatedOrderInfo.goodsInfo != null) {
                if (order.associatedOrderInfo.goodsInfo.picUrl != null) {
                    ImageUtils.loadImage(goodsImageView,order.associatedOrderInfo.goodsInfo.picUrl);
                }
                if (order.associatedOrderInfo.goodsInfo.title != null) {
                    goodsTitleText.setText(order.associatedOrderInfo.goodsInfo.title);
                }
            } else {
                // This branch runs only when the linked goods are absent, so the outer test passed
                // on order.goodsInfo.title. That means goodsInfo is non-null here and in the
                // matching else branches below.
                if (order.goodsInfo.picUrl != null) {
                    ImageUtils.loadImage(goodsImageView,order.goodsInfo.picUrl);
                }
                if (order.goodsInfo.title != null) {
                    goodsTitleText.setText(order.goodsInfo.title);
                }
            }
            TextView categoryText = (TextView)headerView.findViewById(R.id.goods_category_value_view);
            if (order.associatedOrderInfo != null && order.associatedOrderInfo.goodsInfo != null) {
                // A null category, code or size is shown as empty text, so a rebind never leaves
                // an older value on screen.
                categoryText.setText(order.associatedOrderInfo.goodsInfo.category == null ? "" : order.associatedOrderInfo.goodsInfo.category);
            } else {
                categoryText.setText(order.goodsInfo.category == null ? "" : order.goodsInfo.category);
            }

            TextView codeText1 = (TextView)headerView.findViewById(R.id.goods_code_value_view);
            if (order.associatedOrderInfo != null && order.associatedOrderInfo.goodsInfo != null) {
                codeText1.setText(order.associatedOrderInfo.goodsInfo.code == null ? "" : order.associatedOrderInfo.goodsInfo.code);
            } else {
                codeText1.setText(order.goodsInfo.code == null ? "" : order.goodsInfo.code);
            }
            TextView sizeText = (TextView)headerView.findViewById(R.id.goods_size_value_view);
            if (order.associatedOrderInfo != null && order.associatedOrderInfo.goodsInfo != null) {
                sizeText.setText(order.associatedOrderInfo.goodsInfo.size == null ? "" : order.associatedOrderInfo.goodsInfo.size);
            } else {
                sizeText.setText(order.goodsInfo.size == null ? "" : order.goodsInfo.size);
            }
        } else {
            headerView.findViewById(R.id.goods_info_constainer).setVisibility(View.GONE);
            headerView.findViewById(R.id.goods_info_constainer_divder).setVisibility(View.GONE);
        }
        View orderStepsContainer = headerView.findViewById(R.id.order_steps_container);
        // This local attachmentContainer is the add-attachment entry, not the linked-order row
        // held in the field of the same name.
        View attachmentContainer = headerView.findViewById(R.id.add_attachment_container);
        View orderDueDateContainer = headerView.findViewById(R.id.due_date_container);
        View orderDesignatedTimeContainer = headerView.findViewById(R.id.order_designated_time_container);
        View orderStepDueDateContainer = headerView.findViewById(R.id.step_due_date_container);
        View orderInfoContainer = headerView.findViewById(R.id.order_info_container);
        View orderRequirementContainer = headerView.findViewById(R.id.order_requirement_container);
        View orderCodeContainer = headerView.findViewById(R.id.goods_code_container);
        View orderColorContainer = headerView.findViewById(R.id.goods_color_container);
        View completeOrderContainer = headerView.findViewById(R.id.complete_order_container);
        View reworkOrderContainer = headerView.findViewById(R.id.rework_order_container);
        // Role 1 gets the editing handlers. Other roles have the due date, the activity-level
        // detail section and the complete row hidden.
        if (AccountSession.INSTANCE.getRole() == 1) {
            TextView orderDueDateText = (TextView)headerView.findViewById(R.id.order_designated_time);
            // orderDesignatedTime is treated as epoch milliseconds and formatted in the default
            // locale's date style.
            orderDueDateText.setText(SimpleDateFormat.getDateInstance().format(new Date(order.orderDesignatedTime)));
            orderDesignatedTimeContainer.setOnClickListener((view) -> {
                onDesignatedTimeClicked(order,orderDueDateText,view);
            });
            orderStepDueDateContainer.setOnClickListener((view) -> {
                openStepTimeEditor(view);
            });
            orderRequirementContainer.setOnClickListener((view) -> {
                openRequirement(order,view);
            });
            TextView codeText1 = (TextView)headerView.findViewById(R.id.goods_code_text);
            // Types above 2 show the goods' own code, and the row is made non-clickable. Lower
            // types show the order's goodsCode, which the code dialog edits.
            if (order.orderType > 2) {
                if (order.goodsInfo != null) {
                    codeText1.setText(order.goodsInfo.code);
                }
                orderCodeContainer.setClickable(false);
            } else {
                codeText1.setText(order.goodsCode);
                orderCodeContainer.setOnClickListener((view) -> {
                    onGoodsCodeClicked(view);
                });
            }
            orderColorContainer.setOnClickListener((view) -> {
               onColorClicked(view);
            });
            // A cancelled or completed order hides the complete row. Otherwise only the listener
            // is set, so the row keeps the visibility set in the layout.
            if (cancelled || completed) {
                completeOrderContainer.setVisibility(View.GONE);
            } else {
                completeOrderContainer.setOnClickListener((view) -> {
                    onCompleteClicked(view);
                });
            }
            // The role test repeats the outer one. Rework also needs a completed order,
            // rework_enable left true, and no linked order on the loaded order.
            if (AccountSession.INSTANCE.getRole() == 1 && completed && reworkEnable && this.order.associatedOrderInfo == null) {
                reworkOrderContainer.setVisibility(View.VISIBLE);
                reworkOrderContainer.setOnClickListener((view) -> {
                    onReworkClicked(view);
                });
            } else {
                reworkOrderContainer.setVisibility(View.GONE);
            }
        } else {
            orderDueDateContainer.setVisibility(View.GONE);
            // order_detail_container1 is looked up in the activity layout rather than in the
            // header.
            findViewById(R.id.order_detail_container1).setVisibility(View.GONE);
            completeOrderContainer.setVisibility(View.GONE);
        }
        // These two handlers, and the attachment entry below, are wired for every role.
        orderInfoContainer.setOnClickListener((view) -> {
            openQrCode(order,view);
        });
        orderStepsContainer.setOnClickListener((view) -> {
            openStepsDetail(view);
        });
        if (AccountSession.INSTANCE.getRole() == 0) {
            TextView tip = (TextView)headerView.findViewById(R.id.attachment_entrance);
            // Role 0 sees a view-only label on the attachment entry.
            tip.setText(R.string.order_v2_view_attachment);
        }
        attachmentContainer.setOnClickListener((view) -> {
            openAttachments(view);
        });
    }

    private void onDesignatedTimeClicked(Order order, TextView orderDurDateText, View view) {
        // Hands the order id and the header date text to the picker, which updates that text after
        // a successful save.
        showDesignatedTimePicker(order.orderId,orderDurDateText);
    }

    /**
     * Opens the step-time screen with the order's type, deadline and id and a STEP_TIME_FOR value
     * of 1. Editing there is allowed unless forProcessOrder is 2.
     */
    private void openStepTimeEditor(View view) {
        Intent intent = new Intent(this,OrderStepTimeActivity.class);
        intent.putExtra("ORDER_TYPE",order.orderType);
        intent.putExtra("ORDER_DEAD_LINE",order.orderDesignatedTime);
        intent.putExtra("ORDER_ID",order.orderId);
        intent.putExtra("STEP_TIME_FOR",1);
        intent.putExtra("EDITABLE",forProcessOrder != 2);
        startActivity(intent);

    }

    /**
     * Editing is allowed only when the permission result is true and forProcessOrder is not 2. The
     * goods info goes along as the feed extra only when present.
     */
    private void openRequirement(Order order, View view) {
        if (order != null) {
            Intent intent = new Intent(this,OrderRequirementActivity.class);
            intent.putExtra("order_id",orderId);
            intent.putExtra("editable",editable && forProcessOrder != 2);
            if (order.goodsInfo != null) {
                intent.putExtra("feed",order.goodsInfo);
            }
            startActivity(intent);
        }
    }

    private void onGoodsCodeClicked(View view) {
        showGoodsCodeDialog();
    }

    private void onColorClicked(View view) {
        showColorDialog();
    }

    private void onCompleteClicked(View view) {
        showCompleteConfirmDialog();
    }

    private void onReworkClicked(View view) {
        showReworkConfirmDialog();
    }

    /**
     * Customer and creator names fall back to their account when empty. The order passed in is the
     * field order, which bindOrderInfo receives, so this.order and order refer to the same object.
     */
    private void openQrCode(Order order, View view) {
        Intent i2 = new Intent(this, OrderQRCodeActivity.class);
        i2.putExtra("order_id", orderId);
        if (order != null) {
            i2.putExtra("customer_name",
                    TextUtils.isEmpty(this.order.customerInfo.name) ? this.order.customerInfo.account : this.order.customerInfo.name);
            i2.putExtra("creator_name",
                    TextUtils.isEmpty(this.order.userInfo.name) ? this.order.userInfo.account : this.order.userInfo.name);
            i2.putExtra("create_time", order.orderCreateTime);
            i2.putExtra("goods_code", order.goodsCode);
            i2.putExtra("order_color", order.orderColor);
            if (order.goodsInfo != null) {
                i2.putExtra("feed_info", this.order.goodsInfo);
            }
        }
        startActivity(i2);
    }

    /**
     * Editing in the steps screen is allowed unless forProcessOrder is 2.
     */
    private void openStepsDetail(View view) {
        Intent intent = new Intent(this, OrderStepsDetailActivity.class);
        intent.putExtra(OrderStepsDetailActivity.EXTRA_ORDER_TYPE,order.orderType);
        intent.putExtra(OrderStepsDetailActivity.EXTRA_ORDER_ID,order.orderId);
        intent.putExtra(OrderStepsDetailActivity.EXTRA_EDITABLE,forProcessOrder != 2);
        startActivity(intent);
    }

    /**
     * Role 0 gets the view-only title and no editable extra. Other roles get the view-and-add
     * title, with editing on unless forProcessOrder is 2.
     */
    private void openAttachments(View view) {
        if (orderId != -1) {
            Intent intent = new Intent(this,OrderAttachmentActivity.class);
            if (AccountSession.INSTANCE.getRole() == 0) {
                intent.putExtra("title", getString(R.string.order_v2_view_attachment));
            } else {
                intent.putExtra("title", getString(R.string.order_v2_view_and_add_attachment));
                intent.putExtra("editable",forProcessOrder != 2);
            }
            intent.putExtra("order_id",orderId);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow, enabled in initAndLoadOrder, simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the chosen step index for this order. On success it reloads, and because orderSteps is
     * already cached that reload only rebinds.
     */
    private void processOrder(long orderId, int selectedStep) {
        loadingDialog.show();
        if (orderId != -1) {
            ProcessBodyId processBodyId = new ProcessBodyId();
            processBodyId.orderId = orderId;
            processBodyId.selectStep = selectedStep;
            ApiClient.INSTANCE.getOrderV2Api().processOrderStep(processBodyId)
                    .enqueue(new Callback<BaseResponse<List<OrderPermission>>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<List<OrderPermission>>> call, Response<BaseResponse<List<OrderPermission>>> resp) {
                            // The dialog is dismissed before loadOrder shows it again for the
                            // reload.
                            loadingDialog.dismiss();
                            if (resp.isSuccessful() && resp.body() != null && resp.body().isSuccessful()) {
                                List<OrderPermission> processSteps = resp.body().value;
                                Toast.makeText(OrderDetailActivity.this,R.string.order_v2_process_order_successfully,Toast.LENGTH_SHORT).show();
                                loadOrder(OrderDetailActivity.this.orderId);
                            } else {
                                Toast.makeText(OrderDetailActivity.this,R.string.order_v2_process_order_failed,Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(resp));
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<List<OrderPermission>>> call, Throwable t) {
                            loadingDialog.dismiss();
                            Logger.common(LogFormatter.stackTraceToString(t));
                            Toast.makeText(OrderDetailActivity.this,R.string.network_error,Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Offers two choices: the current step and the one after it, each formatted into the
     * take_over_order string. For example, current step 3 lists steps 3 and 4. Steps are fetched
     * here if they are not cached yet.
     */
    private void showStepSelectorDialog() {
        String format = getString(R.string.take_over_order);
        if (orderSteps ==  null) {
            orderSteps = OrderStepProvider.getInstance().getSteps(order.orderType);
        }
        String[] processSteps = new String[]{
                String.format(format,orderSteps.get(order.orderCurrentStep).getStepName()),
                String.format(format,orderSteps.get(order.orderCurrentStep + 1).getStepName())
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.order_v2_order_step_selector)
                .setItems(processSteps,(dialog,which) -> {
                    onStepSelected(dialog,which);
                }).show();
    }

    /**
     * Index 0 keeps the current step, and any other index means the next step. The result goes
     * straight to processOrder.
     */
    private void onStepSelected(DialogInterface dialog, int which) {
        if (which == 0) {
            selectedStep = order.orderCurrentStep;
        } else {
            selectedStep = order.orderCurrentStep + 1;
        }
        processOrder(orderId,selectedStep);
    }


    /**
     * Asks the server to take the order over without naming a step. This dismisses the loading
     * dialog still showing from loadOrder.
     */
    private void processOrderById(long orderId) {
        if (orderId != -1) {
            OrderIdBody orderIdBody = new OrderIdBody();
            orderIdBody.orderId = orderId;
            ApiClient.INSTANCE.getOrderV2Api().processOrder(orderIdBody)
                    .enqueue(new Callback<BaseResponse<List<OrderPermission>>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<List<OrderPermission>>> call, Response<BaseResponse<List<OrderPermission>>> resp) {
                            loadingDialog.dismiss();
                            if (resp.isSuccessful() && resp.body() != null && resp.body().isSuccessful()) {
                                List<OrderPermission> processSteps = resp.body().value;
                                Toast.makeText(OrderDetailActivity.this,R.string.order_v2_process_order_successfully,Toast.LENGTH_SHORT).show();
                                // The reload finds orderSteps cached, so it rebinds without
                                // starting another takeover.
                                loadOrder(OrderDetailActivity.this.orderId);
                            } else {
                                // code 9999: let the user pick which step to take over
                                if (resp.body() != null && resp.body().code == 9999) {
                                    // The dialog only collects a choice, and the request itself is
                                    // sent by processOrder.
                                    showStepSelectorDialog();
                                } else {
                                    Logger.common(LogFormatter.responseToString(resp));
                                    Toast.makeText(OrderDetailActivity.this,R.string.order_v2_process_order_failed,Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<List<OrderPermission>>> call, Throwable t) {
                            loadingDialog.dismiss();
                            Toast.makeText(OrderDetailActivity.this,R.string.network_error,Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.stackTraceToString(t));
                        }
                    });
        }
    }

    /**
     * Does nothing when forProcessOrder is 2. Otherwise the picker opens on today's date in the
     * default calendar.
     */
    private void showDesignatedTimePicker(long orderId, TextView orderDueDateText) {
        if (forProcessOrder != 2) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, (datePicker,year1, month1, dayOfMonth) -> {
                saveDesignatedTime(orderId,orderDueDateText,datePicker,year1,month1,dayOfMonth);
            }, year, month, day);
            datePickerDialog.show();
        }
    }

    private void saveDesignatedTime(long orderId, TextView orderDueDateText, DatePicker datePicker, int year, int month, int dayOfMonth) {
        // The Date constructor takes years since 1900 and a 0-based month, matching the picker's
        // month argument. It yields local midnight of the chosen day.
        Date date = new Date(year - 1900, month, dayOfMonth);
        // Compares that midnight with the current instant. Any earlier day gets a toast and
        // nothing is sent, and today is refused too, because its midnight is already past.
        if (date.getTime() < System.currentTimeMillis()) {
            Toast.makeText(this,R.string.order_designated_time_error,Toast.LENGTH_SHORT).show();
        } else {
            loadingDialog.show();
            ApiClient.INSTANCE.getOrderV2Api()
                    .updateDesignatedTime(new OrderDesignatedTimeBody(orderId,date.getTime()))
                    .enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> resp) {
                            loadingDialog.dismiss();
                            if (resp.isSuccessful() && resp.body() != null && resp.body().isSuccessful()) {
                                // Only the header text changes on success. The order field keeps
                                // its old designated time until the next load.
                                orderDueDateText.setText(SimpleDateFormat.getDateInstance().format(date));
                            } else {
                                Logger.common(LogFormatter.responseToString(resp));
                                Toast.makeText(OrderDetailActivity.this,R.string.order_v2_process_order_failed,Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> call, Throwable t) {
                           loadingDialog.dismiss();
                            Toast.makeText(OrderDetailActivity.this,R.string.network_error,Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.stackTraceToString(t));
                        }
                    });
        }
    }

    private void showReworkConfirmDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.rework_order_warning)
                .setNegativeButton(R.string.alert_no,null)
                .setPositiveButton(R.string.alert_yes,(dialog,which) -> {
                    onReworkConfirmed(dialog,which);
                }).show();
    }

    private void onReworkConfirmed(DialogInterface dialog, int which) {
        Intent intent = new Intent(this,CreateReworkOrderActivity.class);
        // The whole order goes into the extra, which compiles only because Order is Serializable
        // or Parcelable.
        intent.putExtra("rework_order",order);
        startActivity(intent);
    }

    private void showCompleteConfirmDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.complete_order_warning)
                .setNegativeButton(R.string.alert_no,null)
                .setPositiveButton(R.string.alert_yes,(dialog,which) -> {
                    onCompleteConfirmed(dialog,which);
                }).show();
    }

    /**
     * Completes the order by id. Unlike the other edits, it shows the server's own message on a
     * logical failure and closes the screen on success.
     */
    private void onCompleteConfirmed(DialogInterface dialog, int which) {
        loadingDialog.show();
        ApiClient.INSTANCE.getOrderV2Api()
                .completeOrder(new OrderIdBody(orderId))
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> resp) {
                        loadingDialog.dismiss();
                        // An HTTP success with a body but a logical failure shows the server's
                        // msg. No body, or an HTTP error, shows the generic failure text.
                        if (resp.isSuccessful() && resp.body() != null) {
                            if (resp.body().isSuccessful()) {
                                Toast.makeText(OrderDetailActivity.this, R.string.complete_order_successfully, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(OrderDetailActivity.this, resp.body().msg, Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(resp));
                            }
                        } else {
                            Toast.makeText(OrderDetailActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(resp));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        loadingDialog.dismiss();
                        Toast.makeText(OrderDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    /**
     * Builds the link in the same form that getOrderIdFromIntent parses, logs it, and renders an
     * identical string to a QR bitmap off the main thread.
     */
    private void decodeOrderQrCode() {
        String schemaInfo = "exampleapp://order/" + Long.toString(orderId);
        Log.i("OrderDetailActivity",schemaInfo);
        new QrDecodeTask(this).execute(new String[]{"exampleapp://order/" + Long.valueOf(orderId).toString()});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // infoImageView is null when the screen closed early for an invalid id, because
        // initAndLoadOrder returned before looking it up.
        Object drawable = infoImageView != null ? infoImageView.getDrawable() : null;
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
        }
        // Only the attachment and permission calls are kept in fields, so only those two are
        // cancelled here.
        if (attachmentsCall != null) {
            attachmentsCall.cancel();
        }
        if (permissionsCall != null) {
            permissionsCall.cancel();
        }
    }

    /**
     * Builds an EditText prefilled with the current goods code and wraps it in a FrameLayout that
     * has no parent. getRootView therefore returns that FrameLayout, so the side margins apply
     * inside the dialog.
     */
    private void showGoodsCodeDialog() {
        FrameLayout frameLayout = new FrameLayout(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1,-1);
        frameLayout.setLayoutParams(lp);
        EditText codeEditText = new EditText(this);
        if (order != null) {
            codeEditText.setText(order.goodsCode);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        codeEditText.setLayoutParams(params);
        frameLayout.addView(codeEditText);
        new AlertDialog.Builder(this)
                .setTitle(R.string.order_v2_step_feed_code)
                .setPositiveButton(R.string.alert_confirm,(dialog,which) ->{
                    updateGoodsCode(codeEditText,dialog,which);
                })
                .setNegativeButton(R.string.alert_cancel,null)
                .setView(codeEditText.getRootView())
                .show();
    }

    /**
     * Sends whatever text was entered, including empty text. On success the order field and the
     * header text are patched in place, with no reload.
     */
    private void updateGoodsCode(EditText codeEditText, DialogInterface dialog, int which) {
        String code = codeEditText.getText().toString();
        loadingDialog.show();
        ApiClient.INSTANCE.getOrderV2Api()
                .updateOrderGoods(new UpdateOrderGoodsBody(orderId,code))
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> resp) {
                        loadingDialog.dismiss();
                        if (resp.isSuccessful() && resp.body() != null && resp.body().isSuccessful()) {
                            if (order != null) {
                                order.goodsCode = code;
                            }
                            TextView codeText = (TextView)headerView.findViewById(R.id.goods_code_text);
                            codeText.setText(code);
                        } else {
                            // Any non-success reply, including a refusal in the body, is reported
                            // with the network error toast.
                            Toast.makeText(OrderDetailActivity.this,R.string.network_error,Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(resp));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        loadingDialog.dismiss();
                        Toast.makeText(OrderDetailActivity.this,R.string.network_error,Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    /**
     * Uses the same layout as the goods-code dialog, prefilled with the order's color.
     */
    private void showColorDialog() {
        FrameLayout frameLayout = new FrameLayout(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1,-1);
        frameLayout.setLayoutParams(lp);
        EditText colorEditText = new EditText(this);
        if (order != null) {
            colorEditText.setText(order.orderColor);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        colorEditText.setLayoutParams(params);
        frameLayout.addView(colorEditText);
        new AlertDialog.Builder(this)
                .setTitle(R.string.goods_color)
                .setPositiveButton(R.string.alert_confirm,(dialog,which) ->{
                    updateOrderColor(colorEditText,dialog,which);
                })
                .setNegativeButton(R.string.alert_cancel,null)
                .setView(colorEditText.getRootView())
                .show();
    }

    /**
     * On success it patches order.orderColor and the header color text directly, without reloading
     * the order.
     */
    private void updateOrderColor(EditText colorEditText, DialogInterface dialog, int which) {
        String color = colorEditText.getText().toString();
        loadingDialog.show();
        ApiClient.INSTANCE.getOrderV2Api().updateOrderColor(new UpdateOrderColorBody(orderId,color))
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> resp) {
                        loadingDialog.dismiss();
                        if (resp.isSuccessful() && resp.body() != null && resp.body().isSuccessful()) {
                            if (order != null) {
                                order.orderColor = color;
                            }
                            TextView colorText = (TextView)headerView.findViewById(R.id.goods_color_text);
                            colorText.setText(color);
                        } else {
                            Toast.makeText(OrderDetailActivity.this,R.string.network_error,Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(resp));
                        }

                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        loadingDialog.dismiss();
                        Toast.makeText(OrderDetailActivity.this,R.string.network_error,Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    /**
     * A raw AsyncTask that renders the link string to a QR bitmap in the background and sets it on
     * the activity's image view. It holds the activity weakly, so the pending task does not keep a
     * destroyed screen reachable.
     */
    private static class QrDecodeTask extends AsyncTask {

        private WeakReference<OrderDetailActivity> activityRef;

        public QrDecodeTask(OrderDetailActivity activity) {
            activityRef = new WeakReference<OrderDetailActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The String[] given to execute is passed as the Object[] itself rather than wrapped,
            // so this cast succeeds.
            return decodeQrCode((String[])params);
        }

        protected Bitmap decodeQrCode(String... params) {
            String schemaInfo = params[0];
            // Null or empty text yields null, and the image view is then left unset.
            if (!TextUtils.isEmpty(schemaInfo)) {
                return QrCodeUtils.createQrCodeBitmap(schemaInfo);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, so setting the image view here is allowed.
            showQrCode((Bitmap)result);
        }

        protected void showQrCode(Bitmap bitmap) {
            // If the activity has been collected the bitmap is dropped, and a null bitmap leaves
            // the view as it was.
            if (activityRef.get() != null) {
                OrderDetailActivity activity = activityRef.get();
                if (bitmap != null) {
                    activity.infoImageView.setImageBitmap(bitmap);
                }
            }
        }

    }
}

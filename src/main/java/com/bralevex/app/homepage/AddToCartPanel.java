/*
 * Drives a small purchase panel for one feed item. It wires the panel's buttons and keeps a
 * quantity that starts at 1 and never drops below it. On confirm it either opens the order
 * confirmation screen or sends an add-to-cart request, depending on the mode. bind must be called
 * first, because confirm does nothing while no feed is set. After each confirm the quantity goes
 * back to 1 and the close listener, if one is set, is told to hide the panel; a successful cart
 * request is announced on the default bus with an empty event.
 */
package com.bralevex.app.homepage;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.stub.EmptyStub;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.order.OrderConfirmActivity;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.webservice.order.Goods;

import retrofit2.Response;

import java.util.ArrayList;

public class AddToCartPanel implements View.OnClickListener {

    private Context context;
    private Feed feed;
    private SimpleDraweeView image;
    private TextView title;
    private ImageView closeButton;
    private TextView confirmButton;
    private View minusButton;
    private View plusButton;
    private TextView countView;
    private int count;
    private OnCloseListener closeListener;
    /**
     * Stays 0 until setMode is called, so by default confirm opens the order confirmation screen.
     */
    private int mode;

    /**
     * Looks up each child view by id in the given panel and routes all button clicks to onClick;
     * the panel's context is kept for toasts and for starting activities.
     */
    public AddToCartPanel(View panel) {
        context = panel.getContext();
        image = (SimpleDraweeView) panel.findViewById(R.id.image);
        image.setOnClickListener(this);
        title = (TextView) panel.findViewById(R.id.title);
        closeButton = (ImageView) panel.findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        confirmButton = (TextView) panel.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        minusButton = panel.findViewById(R.id.count_minus);
        minusButton.setOnClickListener(this);
        plusButton = panel.findViewById(R.id.count_plus);
        plusButton.setOnClickListener(this);
        countView = (TextView) panel.findViewById(R.id.count);

        // The quantity starts at 1, the smallest amount decrementCount allows.
        count = 1;
        countView.setText(String.valueOf(count));
    }

    /**
     * Only stores the feed and shows its picture and title; the current quantity is left as it is.
     */
    public void bind(Feed feed) {
        this.feed = feed;

        ImageUtils.loadImage(image, feed.picUrl);
        title.setText(feed.title);
    }

    public void setCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    /**
     * Set mode
     * @param mode 0 opens the order confirmation, 1 adds the goods to the cart directly;
     *             any other value falls back to 0
     */
    public void setMode(int mode) {
        if (mode >= 0 && mode <= 1) {
            this.mode = mode;
        } else {
            this.mode = 0;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == minusButton) {
            decrementCount();
        } else if (view == plusButton) {
            incrementCount();
        } else if (view == confirmButton) {
            confirm();
        } else if (view == closeButton) {
            close();
        }
    }

    private void decrementCount() {
        // 1 is the floor: going from 2 gives 1, and a further press only shows a toast and leaves
        // the count at 1.
        if (count == 1) {
            Toast.makeText(context, R.string.reach_the_least_bought_count, Toast.LENGTH_SHORT)
                    .show();
        } else {
            count--;
            countView.setText(String.valueOf(count));
        }
    }

    private void incrementCount() {
        count++;
        countView.setText(String.valueOf(count));
    }

    private void confirm() {
        if (feed != null) {
            // Mode 0 sends a one-item list under the "goods_list" extra, copying id, code,
            // picture, title and the current count from the feed.
            if (mode == 0) {
                Intent intent = new Intent(context, OrderConfirmActivity.class);
                ArrayList<Goods> goodsList = new ArrayList<>();
                Goods goods = new Goods();
                goods.id = feed.fid;
                goods.code = feed.code;
                goods.picUrl = feed.picUrl;
                goods.title = feed.title;
                goods.count = count;
                goodsList.add(goods);
                intent.putParcelableArrayListExtra("goods_list", goodsList);
                context.startActivity(intent);
            } else if (mode == 1) {
                addToCart();
            }

            // Both modes reset and close at once, without waiting for the cart request; addToCart
            // has already put count into the request by then, so the reset does not change the
            // amount sent.
            resetCount();
            close();
        }
    }

    private void addToCart() {
        // The request is built with the feed id and the count as they are at this moment; the
        // callback runs later and only reports the outcome.
        ApiClient.INSTANCE.getCartApi().addToCart(feed.fid, count).enqueue(new retrofit2.Callback<BaseResponse>(){
            @Override
            public void onResponse(retrofit2.Call<BaseResponse> call, Response<BaseResponse> response) {
                // Success needs both a successful HTTP status and a body whose own isSuccessful
                // check passes; a missing body counts as a failure.
                if (response.isSuccessful()) {
                    BaseResponse body = response.body();
                    if (body != null && body.isSuccessful()) {
                        Toast.makeText(context, R.string.added_to_cart_succeeded, Toast.LENGTH_SHORT)
                                .show();
                        // Bus subscribers learn that the cart changed; the event itself carries no
                        // data.
                        BusType.DEFAULT.getBus().post(new EmptyStub());
                    } else {
                        Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT)
                                .show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT)
                            .show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            // Transport errors and failures to convert the response end up here; they show the
            // same message as a rejected response and are logged with their stack trace.
            @Override
            public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT)
                        .show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void close() {
        // With no listener set, closing does nothing; the panel never hides itself.
        if (closeListener != null) {
            closeListener.onClosed();
        }
    }

    private void resetCount() {
        count = 1;
        countView.setText(String.valueOf(count));
    }

    /**
     * Called both from the close button and after every confirm.
     */
    public interface OnCloseListener {
        void onClosed();
    }
}

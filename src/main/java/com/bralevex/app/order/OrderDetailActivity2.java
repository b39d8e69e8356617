/*
 * Shows one order's details. It reads the "oid" extra and, when it is positive, fetches the order,
 * then that order's delivery address by its aid, and only then fills an image pager and the text
 * fields. The loading dialog is shown before the first request and dismissed by whichever callback
 * ends the chain: a failure or empty result in the first request, or any outcome of the second.
 * Failures are only logged and no message is shown to the user. Each goods image is a pager page,
 * and tapping one opens FeedDetailActivity with the goods id as "fid".
 */
package com.bralevex.app.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.homepage.FeedDetailActivity;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order.Goods;
import com.bralevex.app.webservice.order.Order;
import com.bralevex.app.webservice.user.DeliveryAddress;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class OrderDetailActivity2 extends BaseActivity {

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // Defaults to 0 when the extra is missing; a non-positive id skips loading, so the layout
        // stays unfilled.
        long oid = getIntent().getLongExtra("oid", 0);
        initViews();

        if (oid > 0) {
            loadOrder(oid);
        }
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.getting_order_detail));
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

    private void loadOrder(long oid) {
        loadingDialog.show();
        // On success the dialog stays visible here, because loadAddress is the step that dismisses
        // it.
        ApiClient.INSTANCE.getOrderApi().getOrder(oid).enqueue(new Callback<BaseResponse<Order>>() {
            @Override
            public void onResponse(Call<BaseResponse<Order>> call, Response<BaseResponse<Order>> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().isSuccessful()) {
                        Order order = response.body().value;
                        // A successful response without an order ends the chain with nothing
                        // displayed.
                        if (order != null) {
                            loadAddress(order);
                        } else {
                            loadingDialog.dismiss();
                        }
                    } else {
                        loadingDialog.dismiss();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    loadingDialog.dismiss();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<Order>> call, Throwable t) {
                loadingDialog.dismiss();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void loadAddress(Order order) {
        // The order is captured by the callback so that showOrder receives both results together.
        ApiClient.INSTANCE.getUserApi().getDeliveryAddress(order.aid).enqueue(new Callback<BaseResponse<DeliveryAddress>>() {
            @Override
            public void onResponse(Call<BaseResponse<DeliveryAddress>> call, Response<BaseResponse<DeliveryAddress>> response) {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().isSuccessful()) {
                        DeliveryAddress address = response.body().value;
                        showOrder(order, address);
                    } else {
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<DeliveryAddress>> call, Throwable t) {
                loadingDialog.dismiss();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    private void showOrder(Order order, DeliveryAddress address) {
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        // One page per goods item, each showing its picUrl.
        pager.setAdapter(new OrderImagePagerAdapter(this, order.goods));
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        ((TextView) findViewById(R.id.order_no)).setText(String.valueOf(order.oid));
        ((TextView) findViewById(R.id.order_time)).setText(
                SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT)
                        .format(new Date(order.orderTime)));
        ((TextView) findViewById(R.id.order_receiver)).setText(address.name);
        ((TextView) findViewById(R.id.order_receiver_phone)).setText(address.phone);
        ((TextView) findViewById(R.id.order_receiver_company)).setText(address.company);
        ((TextView) findViewById(R.id.delivery_address)).setText(address.address);
        ((TextView) findViewById(R.id.order_postcode)).setText(address.zipCode);
    }

    /**
     * Pager over the goods images. It reuses page views removed by destroyItem instead of creating
     * new ones.
     */
    private static class OrderImagePagerAdapter extends PagerAdapter {

        private List<Goods> goodsList;
        // Pages removed from the pager, reused by instantiateItem.
        private LinkedList<View> recycledViews = new LinkedList<>();
        private Context context;

        public OrderImagePagerAdapter(Context context, List<Goods> goods) {
            this.context = context;
            this.goodsList = goods;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page key is the view itself, matching what instantiateItem returns.
            return view == object;
        }

        @Override
        public int getCount() {
            return goodsList != null ? goodsList.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SimpleDraweeView image;
            // A new view gets its click listener only once; reused views keep it, since the
            // handler reads the position from the tag.
            if (recycledViews.size() == 0) {
                image = new SimpleDraweeView(context);
                image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                image.setOnClickListener(this::onImageClick);
            } else {
                image = (SimpleDraweeView) recycledViews.removeFirst();
            }
            // The tag holds the current position because a reused view may now show a different
            // item.
            image.setTag(position);
            ImageUtils.loadImage(image, goodsList.get(position).picUrl);
            container.addView(image);

            return image;
        }

        private void onImageClick(View view) {
            Intent intent = new Intent(context, FeedDetailActivity.class);
            // Reads back the position stored by instantiateItem to find which goods item was
            // tapped.
            int position = (int) view.getTag();
            intent.putExtra("fid", goodsList.get(position).id);
            context.startActivity(intent);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            // The removed view is queued for the next instantiateItem call.
            recycledViews.add(view);
        }
    }
}

/*
 * Builds the app's Retrofit service proxies once and hands them out through getters and the static
 * service(). initialize must run before any getter is used, because until then every field is
 * null. Two Retrofit instances share one OkHttpClient, whose interceptor adds device, locale and,
 * when an account is logged in, user headers to each request. Chat calls go to the second base URL
 * and all other interfaces use the first. Both instances parse replies through this package's own
 * Gson converter factory, which also watches for session-expiry codes.
 */
package com.bralevex.app.webservice;

import android.content.Context;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.DeviceInfo;
import com.bralevex.app.utils.LocaleUtils;
import com.bralevex.app.webservice.cart.CartApi;
import com.bralevex.app.webservice.chat.ChatApi;
import com.bralevex.app.webservice.feed.FeedApi;
import com.bralevex.app.webservice.gson.GsonConverterFactory;
import com.bralevex.app.webservice.vcode.VcodeApi;
import com.bralevex.app.webservice.order.OrderApi;
import com.bralevex.app.webservice.poster.PosterApi;
import com.bralevex.app.webservice.search.SearchApi;
import com.bralevex.app.webservice.update.UpdateApi;
import com.bralevex.app.webservice.user.UserApi;
import com.bralevex.app.webservice.warehouse.WarehouseApi;

import retrofit2.Retrofit;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public enum ApiClient {

    INSTANCE;

    private UserApi userApi;

    private FeedApi feedApi;

    private SearchApi searchApi;

    private OrderApi orderApi;

    private com.bralevex.app.webservice.order_v2.OrderApi orderV2Api;

    private VcodeApi miscApi;

    private PosterApi posterApi;

    private CartApi cartApi;

    private UpdateApi updateApi;

    private ChatApi chatApi;

    private WarehouseApi warehouseApi;

    private ApiService service;

    public void initialize(Context context) {

        // The lambda captures the context, so the locale header is read again on each request
        // rather than fixed here.
        Interceptor interceptor = chain -> addHeaders(context, chain);

        // Connect, read and write limits are each 60000 ms, that is 60 seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build();

        // The base URL can be overridden by a system property and falls back to the literal;
        // Retrofit requires it to end with a slash, or build() throws.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("bralevex.api.url", "https://shop.example/api/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // The chat service runs on a separate server
        final Retrofit retrofit2 = new Retrofit.Builder()
                .baseUrl(System.getProperty("bralevex.chat.url", "http://203.0.113.10:5000/api/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();


        userApi = retrofit.create(UserApi.class);
        feedApi = retrofit.create(FeedApi.class);
        searchApi = retrofit.create(SearchApi.class);
        orderApi = retrofit.create(OrderApi.class);
        orderV2Api = retrofit.create(com.bralevex.app.webservice.order_v2.OrderApi.class);
        miscApi = retrofit.create(VcodeApi.class);
        posterApi = retrofit.create(PosterApi.class);
        cartApi = retrofit.create(CartApi.class);
        updateApi = retrofit.create(UpdateApi.class);
        // Chat is the only interface created on the second instance, so it alone resolves paths
        // against the chat base URL.
        chatApi = retrofit2.create(ChatApi.class);
        warehouseApi = retrofit.create(WarehouseApi.class);
        service = retrofit.create(ApiService.class);
    }

    /**
     * Header values are fetched per call, so a login or logout takes effect on the next request.
     * addHeader appends, so a header the request already carries is kept alongside the new one.
     */
    private static Response addHeaders(Context context, Interceptor.Chain chain) throws IOException {
        final Request.Builder builder = chain
                .request()
                .newBuilder()
                .addHeader("Accept-Encoding", "identity")
                .addHeader("Content-Type", "application/json")
                .addHeader("sid", DeviceInfo.INSTANCE.getPlatformId())
                .addHeader("did", DeviceInfo.INSTANCE.getDeviceId())
                .addHeader("locale", LocaleUtils.getLocale(context))
                .addHeader("channel", "tencent");

        // Without an account the request is sent with no uid or v-token header.
        if (AccountSession.INSTANCE.hasAccount()) {
            builder.addHeader("uid", String.valueOf(AccountSession.INSTANCE.getUid()));
            builder.addHeader("v-token", AccountSession.INSTANCE.getToken());
        }

        return chain.proceed(builder.build());
    }

    public UserApi getUserApi() {
        return userApi;
    }

    public FeedApi getFeedApi() {
        return feedApi;
    }

    public SearchApi getSearchApi() {
        return searchApi;
    }

    public OrderApi getOrderApi() {
        return orderApi;
    }

    public com.bralevex.app.webservice.order_v2.OrderApi getOrderV2Api() {
        return orderV2Api;
    }

    public VcodeApi getMiscApi() {
        return miscApi;
    }

    public PosterApi getPosterApi() {
        return posterApi;
    }

    public CartApi getCartApi() {
        return cartApi;
    }

    public UpdateApi getUpdateApi() {
        return updateApi;
    }

    public ChatApi getChatApi() {
        return chatApi;
    }

    public WarehouseApi getWarehouseApi() {
        return warehouseApi;
    }

    /**
     * Static shortcut to the general service; it returns null if initialize has not run.
     */
    public static ApiService service() {
        return INSTANCE.service;
    }
}

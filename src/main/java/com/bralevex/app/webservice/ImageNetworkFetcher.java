/*
 * Connects OkHttp to Fresco's image pipeline. createFetchState wraps the consumer and context, and
 * fetch issues an asynchronous GET for the image URI and streams the body back through Fresco's
 * callback. A cancellation requested by the pipeline cancels the OkHttp call, and the failure that
 * follows is reported as a cancellation instead of an error. One OkHttpClient per fetcher instance
 * serves every request.
 */
package com.bralevex.app.webservice;

import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fresco network fetcher that downloads images with OkHttp; VenusApp hands it to the image
 * pipeline config.
 */
public class ImageNetworkFetcher extends BaseNetworkFetcher<FetchState> {

    /**
     * A single client for all fetches of this instance, so its connection pool is reused.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public FetchState createFetchState(Consumer<EncodedImage> consumer, ProducerContext context) {
        return new FetchState(consumer, context);
    }

    @Override
    public void fetch(FetchState fetchState, NetworkFetcher.Callback callback) {
        Request request = new Request.Builder().url(fetchState.getUri().toString()).get().build();
        Call call = client.newCall(request);
        // Registered before enqueue so a cancel that arrives while the request is in flight still
        // reaches this call.
        fetchState.getContext().addCallbacks(new BaseProducerContextCallbacks() {
            @Override
            public void onCancellationRequested() {
                call.cancel();
            }
        });
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                try {
                    // Any non-2xx status or missing body becomes a failure naming the code, for
                    // example "Unexpected HTTP code 404".
                    if (!response.isSuccessful() || body == null) {
                        callback.onFailure(new IOException("Unexpected HTTP code " + response.code()));
                        return;
                    }
                    long contentLength = body.contentLength();
                    // The stream has to be consumed inside onResponse, because the finally block
                    // closes the body as soon as this call returns; an unknown length (-1) is
                    // passed on as -1, a 2048-byte body as 2048.
                    callback.onResponse(body.byteStream(), contentLength < 0 ? -1 : (int) contentLength);
                } catch (Exception e) {
                    callback.onFailure(e);
                } finally {
                    // Closes the body on every path, including the early failure return.
                    if (body != null) {
                        body.close();
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp reports a cancelled call through onFailure; checking isCanceled turns
                // that into onCancellation for the pipeline.
                if (call.isCanceled()) {
                    callback.onCancellation();
                } else {
                    callback.onFailure(e);
                }
            }
        });
    }
}

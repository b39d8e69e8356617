/*
 * Turns a response body into the target type by reading it fully as a string and parsing it with
 * the given Gson adapter. When the parsed object is a BaseResponse with code 42 or 43, it posts a
 * SessionExpiredEvent on the default bus. The response is still returned, so the caller also sees
 * the code.
 */
package com.bralevex.app.webservice.gson;

import okhttp3.ResponseBody;

import com.google.gson.TypeAdapter;
import com.bralevex.app.utils.BusProvider;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.SessionExpiredEvent;

import retrofit2.Converter;

import java.io.IOException;

final class ResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final TypeAdapter<T> adapter;

    ResponseBodyConverter(TypeAdapter<T> adapter) {
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        return readResponse(value);
    }

    public T readResponse(ResponseBody responseBody) throws IOException {

        // The whole body is loaded into memory as one string before parsing.
        String jsonString = responseBody.string();

        try {
            T response = adapter.fromJson(jsonString);

            if (response instanceof BaseResponse) {
                final BaseResponse baseResponse = (BaseResponse) response;

                // Only these two codes raise the event; every other code, failures included,
                // passes through unchanged.
                if (baseResponse.code == BaseResponse.RESPONSE_TOKEN_EXPIRED || baseResponse.code == BaseResponse.RESPONSE_TOKEN_INVALID) {
                    BusProvider.DEFAULT.getBus().post(new SessionExpiredEvent());
                }
            }

            return response;

        } finally {
            // The body is closed even when parsing throws.
            responseBody.close();
        }

    }

}

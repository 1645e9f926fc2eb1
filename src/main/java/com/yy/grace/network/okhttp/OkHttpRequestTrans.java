/*
 * Converts the library's Request into an okhttp3 Request. The body is mapped to an OkHttp
 * RequestBody, headers and URL go through OkhttpHttpUrlTrans, and tags are copied across by type.
 */
package com.yy.grace.network.okhttp;

import androidx.annotation.Nullable;

import com.yy.grace.FormBody;
import com.yy.grace.MultipartBody;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.jetbrains.annotations.NotNull;

public class OkHttpRequestTrans {


    public static <T> Request requestTrans(com.yy.grace.Request request) {
        RequestBody requestBody = null;
        // A GET request is sent without a body even when one is set. FormBody and MultipartBody
        // get their own adapters, and any other body is wrapped so that content type and writing
        // delegate to it.
        if (request.body() != null && !"GET".equalsIgnoreCase(request.method())) {
            if (request.body() instanceof FormBody) {
                requestBody = new OkHttpResponseBodyForm((FormBody) request.body());
            } else if (request.body() instanceof MultipartBody) {
                requestBody = new OkHttpResponseMultipartBody((MultipartBody) request.body());
            } else {
                requestBody = new RequestBody() {
                    @Nullable
                    @Override
                    public MediaType contentType() {
                        // The content type is parsed again from its string form, so MediaType.get
                        // throws IllegalArgumentException if that string is malformed.
                        return MediaType.get(request.body().contentType().toString());
                    }

                    @Override
                    public void writeTo(@NotNull BufferedSink sink) throws IOException {
                        request.body().writeTo(sink);
                    }
                };
            }
        }
        // OkHttp's method() rejects a null body for methods that require one, such as POST.
        Request.Builder builder = new Request.Builder()
                .headers(OkhttpHttpUrlTrans.okhttpHeadersTrans(request.headers()))
                .url(OkhttpHttpUrlTrans.okhttpHttpUrlTrans(request.url()))
                .method(request.method(), requestBody);
        Iterator<Map.Entry<Class<?>, Object>> iterator = request.tags.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Class<?>, Object> item = iterator.next();
            Class<T> type = (Class<T>) item.getKey();
            // Each tag is registered under its map key class; type.cast throws ClassCastException
            // if a value is not an instance of its key.
            builder.tag(type, type.cast(item.getValue()));
        }
        return builder.build();
    }


}

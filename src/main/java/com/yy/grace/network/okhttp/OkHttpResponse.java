/*
 * Adapts an OkHttp response to AbstractResponse. The code and the headers pass straight through,
 * and body wraps the OkHttp body so that the library's ResponseBody forwards length, stream and
 * close to it.
 */
package com.yy.grace.network.okhttp;

import androidx.annotation.Nullable;

import com.yy.grace.AbstractResponse;
import com.yy.grace.ResponseBody;

import java.io.InputStream;
import java.util.concurrent.Executor;

import okhttp3.Response;

/**
 * An AbstractResponse over an OkHttp response.
 */
public class OkHttpResponse extends AbstractResponse {

    private final Response mResponse;

    public OkHttpResponse(Response response, Executor executor) {
        mResponse = response;
    }

    @Override
    public int code() {
        return mResponse.code();
    }

    @Nullable
    @Override
    public String header(String name) {
        return mResponse.header(name);
    }

    @Override
    public ResponseBody body() {
        // Each call to body() makes a new wrapper over the same OkHttp body, so closing any
        // wrapper closes the stream for all of them.
        final okhttp3.ResponseBody body = mResponse.body();
        return new ResponseBody() {
            @Override
            public long contentLength() {
                // OkHttp gives -1 when the length is unknown.
                return body.contentLength();
            }

            @Override
            public InputStream byteStream() {
                return body.byteStream();
            }

            @Override
            public void close() {
                body.close();
            }
        };
    }
}

/*
 * Wraps a library RequestBody as an OkHttp RequestBody. It parses the body's content type into a
 * MediaType and lets the body write its own bytes into OkHttp's sink.
 */
package com.yy.grace.network.okhttp;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * Sends a FormBody; the body encodes itself.
 */
public class OkHttpResponseBodyForm extends RequestBody {

    private final com.yy.grace.RequestBody mBody;

    public OkHttpResponseBodyForm(com.yy.grace.RequestBody body) {
        mBody = body;
    }

    @Override
    public MediaType contentType() {
        // MediaType.get throws IllegalArgumentException when the string does not parse.
        return MediaType.get(mBody.contentType());
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        mBody.writeTo(sink);
    }
}

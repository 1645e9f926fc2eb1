package com.yy.grace.network.okhttp;

import com.yy.grace.MultipartBody;

/**
 * Sends a MultipartBody; the body encodes its parts itself.
 */
public class OkHttpResponseMultipartBody extends OkHttpResponseBodyForm {

    /**
     * The boundary travels in the content type, which the superclass passes on.
     */
    public OkHttpResponseMultipartBody(MultipartBody body) {
        super(body);
    }
}

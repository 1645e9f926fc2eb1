/*
 * Turns a url string and a header map into OkHttp's HttpUrl and Headers.
 */
package com.yy.grace.network.okhttp;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;

public class OkhttpHttpUrlTrans {

    public static HttpUrl okhttpHttpUrlTrans(String url) {
        // HttpUrl.get throws IllegalArgumentException for a malformed url.
        return HttpUrl.get(url);
    }

    public static Headers okhttpHeadersTrans(Map<String, String> headers) {
        return Headers.of(headers);
    }
}

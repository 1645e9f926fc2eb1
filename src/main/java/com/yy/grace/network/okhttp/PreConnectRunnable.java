package com.yy.grace.network.okhttp;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Opens a connection to the url's host through the client, so that it waits in the client's
 * pool, then calls back.
 */
public class PreConnectRunnable implements Runnable {

    private final OkHttpClient mClient;
    private final String mUrl;
    private final PreConnectCallback mCallback;

    public PreConnectRunnable(OkHttpClient client, String url, PreConnectCallback callback) {
        mClient = client;
        mUrl = url;
        mCallback = callback;
    }

    @Override
    public void run() {
        try {
            // HEAD fetches no body. Closing the response returns the connection to the client's
            // pool for later requests.
            Response response = mClient.newCall(new Request.Builder().url(mUrl).head().build()).execute();
            response.close();
            mCallback.connectCompleted(mUrl);
        } catch (Exception e) {
            mCallback.connectFailed(e);
        }
    }
}

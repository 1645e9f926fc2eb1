/*
 * Runs a request synchronously through one shared OkHttpClient and exposes the result as a
 * NetCall. executeRequest derives a client with the request's own timeouts, converts the request,
 * executes it and keeps both the call and the raw response so that cancel and disconnect can act
 * on them later.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Grace;
import com.yy.grace.NetCall;
import com.yy.grace.NetworkConverter;
import com.yy.grace.Request;
import com.yy.grace.RequestTags;
import com.yy.grace.Utils;

import java.io.IOException;
import java.security.Security;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.conscrypt.Conscrypt;

/**
 * @param <T> 返回参数
 */
public class OkhttpStack<T> implements NetCall<T> {

    /**
     * Built once when the class loads; every request derives its client from this one.
     */
    static final OkHttpClient okHttpClient;
    private NetworkConverter.Network network;
    private final RequestTags requestTags;
    private Response rawResponse;
    private Executor executor;
    private Call call;
    static {
        if (Grace.enableTlsV1_3()) {
            // Position 1 makes Conscrypt the preferred security provider, but only if TLS 1.3 is
            // enabled when the class loads.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
        }
        // Keeps up to 10 idle connections for 5 minutes, and gives each call its own OkHttpStat
        // with closeWhenTimeout true.
        okHttpClient = ClientProvider.getOnClientProvider().okhttpClient()
                .newBuilder()
                .connectionPool(new ConnectionPool(10, 5, TimeUnit.MINUTES))
                .eventListenerFactory(call -> new OkHttpStat(call, true))
                .build();
    }

    public OkhttpStack(NetworkConverter.Network network, RequestTags requestTags, Executor executor) {
        this.network = network;
        this.requestTags = requestTags;
        this.executor = executor;
    }

    @Override public AbstractResponse executeRequest(Request<T> request) throws IOException {
        // Removes Conscrypt again if TLS 1.3 has since been turned off but the provider is still
        // installed.
        if (!Grace.enableTlsV1_3() && Security.getProvider(Conscrypt.newProvider().getName()) != null) {
            try {
                Security.removeProvider(Conscrypt.newProvider().getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // newBuilder shares the base client's pool and listener factory, so only the millisecond
        // timeouts differ per request.
        this.call = okHttpClient.newBuilder()
                .connectTimeout(request.connectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(request.readTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(request.writeTimeout(), TimeUnit.MILLISECONDS)
                .build().newCall(OkHttpRequestTrans.requestTrans(request));
        this.rawResponse = call.execute();
        return new OkHttpResponse(this.rawResponse, executor);
    }

    @Override public void cancel() {
        // A call that was never executed leaves call null, so cancel does nothing then.
        if (call != null) {
        	call.cancel();
		}
    }

    @Override public void disconnect() {
		Utils.closeQuietly(this.rawResponse);
    }
}

/*
 * A singleton OkHttp network backend. networkConverter hands out converters that wrap each call in
 * a new OkhttpStack, and preConnectionStreams warms connections to a list of URLs on the given
 * executor, using the shared client in OkhttpStack.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.Grace;
import com.yy.grace.NetCall;
import com.yy.grace.NetworkConverter;
import com.yy.grace.RequestTags;
import com.yy.grace.networkinterceptor.flowdispatcher.util.StringUtils;

import java.util.List;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

public class NetworkOkHttp implements NetworkConverter.Factory,NetworkConverter.Network {

    private static final NetworkOkHttp sNetworkOkHttp = new NetworkOkHttp();
    private NetworkOkHttp() {
    }

    @NotNull
    @Override
    public String name() {
        return "okhttp";
    }

    public static NetworkOkHttp network() {
        return sNetworkOkHttp;
    }

    @Override
    public NetworkConverter<?, NetworkConverter.Network> networkConverter(NetworkConverter.Network network) {
        // Returns a converter only for NetworkOkHttp instances, and null for any other network.
        if (network instanceof NetworkOkHttp) {
            return new NetworkConver<>();
        }
        return null;
    }

    public static class NetworkConver<T> implements NetworkConverter<T, NetworkConverter.Network> {


        @Override
        public NetCall<T> convert(NetworkConverter.Network network, RequestTags requestTags, Executor executor) {
            return new OkhttpStack<>(network, requestTags,executor);
        }
    }


    public void preConnectionStreams( int streamNum, List<String> urls,Executor executor) {
        for (String url: urls) {
            if (StringUtils.isNotEmpty(url)) {

                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    url="https://"+url;
                }

                // One PreConnectRunnable is queued per non-empty URL; its callbacks only log the
                // outcome, so failures never reach the caller.
                executor.execute(new PreConnectRunnable(OkhttpStack.okHttpClient, url, new PreConnectCallback() {
                    @Override
                    public void connectCompleted(@NotNull String url) {
                        Grace.getILog().i("PreConnection","PreConnection success!!!!");
                    }

                    @Override
                    public void connectFailed(@NotNull Throwable throwable) {
                        Grace.getILog().i("PreConnection","PreConnection failed!!!!");
                    }
                }));
            }
        }
    }

}

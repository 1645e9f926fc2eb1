/*
 * A singleton network backend for the NetworkConverter factory lookup; its calls are run by
 * OkhttpStack, and pre-connection does nothing here.
 */
package com.yy.grace.network.cronet;

import com.yy.grace.NetCall;
import com.yy.grace.NetworkConverter;
import com.yy.grace.RequestTags;
import com.yy.grace.network.okhttp.OkhttpStack;

import java.util.List;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

public class NetworkCronet  implements NetworkConverter.Factory,NetworkConverter.Network {
    @Override
    public void preConnectionStreams(int streamNum, List<String> list, Executor executor) {
    }
    private static final NetworkCronet sNetworkCronet = new NetworkCronet();
    private NetworkCronet() {
    }

    @NotNull
    @Override
    public String name() {
        return "okhttp";
    }

    public static NetworkCronet network() {
        return sNetworkCronet;
    }

    @Override
    public <T> NetworkConverter<T, NetworkConverter.Network> networkConverter(NetworkConverter.Network network) {
        // Only a NetworkCronet instance gets a converter; any other Network yields null.
        if (network instanceof NetworkCronet) {
            return new NetworkConver<T>();
        }
        return null;
    }

    public static class NetworkConver<T> implements NetworkConverter<T, NetworkConverter.Network> {

        @Override
        public NetCall<T> convert(NetworkConverter.Network network, RequestTags requestTags, Executor executor) {
            // Each conversion builds a new OkhttpStack bound to the given network, tags and
            // executor.
            return new OkhttpStack<>(network, requestTags,executor);
        }
    }

}

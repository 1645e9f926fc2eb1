package com.yy.grace;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Makes the {@link NetCall} that runs one attempt on a network.
 */
public interface NetworkConverter<T, N extends NetworkConverter.Network> {

    /**
     * Called once per attempt. The tags come from that attempt's converted request, and the
     * executor is Grace's.
     */
    NetCall<T> convert(N network, RequestTags requestTags, Executor executor);

    interface Factory {

        <T> NetworkConverter<T, Network> networkConverter(Network network);
    }

    interface Network {

        String name();

        /**
         * Opens connections to the urls ahead of the requests, on the executor.
         */
        void preConnectionStreams(int streamNum, List<String> urls, Executor executor);
    }
}

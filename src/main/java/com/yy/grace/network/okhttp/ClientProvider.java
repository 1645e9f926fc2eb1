/*
 * A static holder that supplies an OkHttpClient, either the one set through clientProvider or one
 * from a custom OnClientProvider.
 */
package com.yy.grace.network.okhttp;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public class ClientProvider {

    private static volatile OkHttpClient okHttpClient;

    public static  volatile  OnClientProvider sOnClientProvider;


    public interface OnClientProvider {
        OkHttpClient okhttpClient();
    }


    public static  void clientProvider(@NotNull OkHttpClient okhttpClient) {
        okHttpClient = okhttpClient;
    }


    static OnClientProvider getOnClientProvider() {


        // If no provider is set, installs a default that reads the static client on each call, so
        // a later clientProvider call is still seen; it returns null until a client is set.
        if(sOnClientProvider==null) {
            sOnClientProvider = () -> okHttpClient;

        }
        return sOnClientProvider;
    }

    public static void setOnClientProvider(@NotNull OnClientProvider onClientProvider) {
        sOnClientProvider = onClientProvider;
    }
}

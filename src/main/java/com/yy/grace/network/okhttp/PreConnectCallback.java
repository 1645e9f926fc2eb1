/*
 * Receives the outcome of one pre-connection: the url on success, or the error on failure.
 */
package com.yy.grace.network.okhttp;

import org.jetbrains.annotations.NotNull;

public interface PreConnectCallback {

    void connectCompleted(@NotNull String url);

    void connectFailed(@NotNull Throwable throwable);
}

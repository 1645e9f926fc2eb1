package com.yy.grace;

import java.io.IOException;

public interface Call<T> {

    Request<T> request();

    T execute() throws IOException;

    /**
     * Runs the call on the Grace executor and hands the result or the failure to the callback.
     */
    void enqueue(Callback<T> callback);

    boolean isCanceled();

    /**
     * Also cancels the attempt that is running, if there is one.
     */
    void cancel();
}

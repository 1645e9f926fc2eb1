/*
 * Receives the outcome of a call; for enqueue it runs on the executor's thread.
 */
package com.yy.grace;

public interface Callback<T> {

    void onResponse(T response);

    void onFailure(Throwable t);
}

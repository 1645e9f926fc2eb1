package com.yy.grace;

import java.io.IOException;

/**
 * One attempt of a call on a network.
 */
public interface NetCall<T> {

    /**
     * A failed attempt throws IOException, which RealCall turns into a code with NetCode.
     */
    AbstractResponse executeRequest(Request<T> request) throws IOException;

    void cancel();

    /**
     * Frees what the attempt holds, such as the response and its connection.
     */
    void disconnect();
}

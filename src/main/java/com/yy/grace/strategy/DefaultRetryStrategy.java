/*
 * Decides whether a failed request may be retried, judging only the thrown exception and not the
 * error code or group, and reports a retry count of 1.
 */
package com.yy.grace.strategy;

import com.yy.grace.Grace;
import com.yy.grace.Request;
import com.yy.grace.RetryStrategy;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLHandshakeException;

public class DefaultRetryStrategy implements RetryStrategy {

    private static final int DEFAULT_RETRY_TIMES = 1;

    @Override
    public boolean enableRetry(int errCode, Throwable e, Request.Group group) {
        Grace.getILog().i("corin", "code " + errCode + " group " + group + " e " + e);
        // Subclasses of either exception type also match, because the check uses instanceof.
        if (e instanceof SocketTimeoutException) {
            return true;
        } else if (e instanceof SSLHandshakeException) {
            return true;
        }
        // Any other exception, and a null one, means no retry.
        return false;
    }

    @Override
    public int retryTimes() {
        return DEFAULT_RETRY_TIMES;
    }
}

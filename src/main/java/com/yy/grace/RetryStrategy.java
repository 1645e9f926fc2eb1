package com.yy.grace;

/**
 * Consulted only after an attempt fails with an IOException.
 */
public interface RetryStrategy {

    /**
     * Whether a failed attempt is tried again.
     *
     * @param errCode the {@link NetCode} of the failure
     */
    boolean enableRetry(int errCode, Throwable e, Request.Group group);

    /**
     * How many more attempts a call may make.
     */
    int retryTimes();
}

package com.yy.grace.metric;

import androidx.annotation.Nullable;

/**
 * The statistics of one call.
 */
public interface NetStatMetrics {

    @Nullable
    AbstractBizTag getBizTag();

    String getUrl();

    /**
     * The HTTP status, or a {@link com.yy.grace.NetCode} when the call failed.
     */
    int getCode();

    String getMethod();

    /**
     * In bytes.
     */
    long getReceivedByteCount();

    @Nullable
    String getProtocol();

    /**
     * In milliseconds.
     */
    long getTotalTimeMs();

    /**
     * True for the report of an attempt that retried the request.
     */
    boolean isRetry();

    @Nullable
    String getRemoteIp();

    boolean getSocketReused();

    @Nullable
    String getContentEncoding();

    /**
     * 0 success, 1 failure, 2 cancelled.
     */
    int getFinishedReason();

    @Nullable
    Throwable getException();
}

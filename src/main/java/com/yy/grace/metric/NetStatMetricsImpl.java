/*
 * Packages the statistics of one call. Fixed values come through the constructor. The byte count,
 * protocol, total time, remote IP and socket reuse are read from the params map by fixed keys each
 * time their getter runs. The retry flag is read from the tag once, at construction, so a later
 * setRetry on the tag does not change this report.
 */
package com.yy.grace.metric;

import androidx.annotation.Nullable;

import java.util.Map;

public class NetStatMetricsImpl implements NetStatMetrics {

    /**
     * The getters cast these entries to Long, String or Boolean, so the map must hold those types
     * under the keys they use.
     */
    private final Map<String, Object> mParams;
    @Nullable private final AbstractBizTag mBizTag;
    private final int mCode;
    private final int mFinishedReason;
    @Nullable private final Throwable mException;
    private final String mMethod;
    private final String mUrl;
    @Nullable private final String mContentEncoding;
    private final boolean mRetry;

    /**
     * The service name, method name and TLS version are taken as OkHttpStat gives them; no getter reads them.
     */
    public NetStatMetricsImpl(Map<String, Object> params, @Nullable AbstractBizTag bizTag, int code, int finishedReason,
                              @Nullable Throwable exception, String method, String url, @Nullable String contentEncoding,
                              @Nullable String serviceName, @Nullable String methodName, String tlsVersion) {
        mParams = params;
        mBizTag = bizTag;
        mCode = code;
        mFinishedReason = finishedReason;
        mException = exception;
        mMethod = method;
        mUrl = url;
        mContentEncoding = contentEncoding;
        // A snapshot taken now; a null tag gives false.
        mRetry = bizTag != null && bizTag.isRetry();
    }

    @Nullable
    @Override
    public AbstractBizTag getBizTag() {
        return mBizTag;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public int getCode() {
        return mCode;
    }

    @Override
    public String getMethod() {
        return mMethod;
    }

    @Override
    public long getReceivedByteCount() {
        // Unboxes the value, so a missing "receivedbytecount" entry throws NullPointerException;
        // the same holds for "totaltime" and "reuse".
        return (Long) mParams.get("receivedbytecount");
    }

    @Nullable
    @Override
    public String getProtocol() {
        // A missing key gives null here, in line with the @Nullable return.
        return (String) mParams.get("protocol");
    }

    @Override
    public long getTotalTimeMs() {
        return (Long) mParams.get("totaltime");
    }

    @Override
    public boolean isRetry() {
        return mRetry;
    }

    @Nullable
    @Override
    public String getRemoteIp() {
        return (String) mParams.get("remoteip");
    }

    @Override
    public boolean getSocketReused() {
        return (Boolean) mParams.get("reuse");
    }

    @Nullable
    @Override
    public String getContentEncoding() {
        return mContentEncoding;
    }

    @Override
    public int getFinishedReason() {
        return mFinishedReason;
    }

    @Nullable
    @Override
    public Throwable getException() {
        return mException;
    }
}

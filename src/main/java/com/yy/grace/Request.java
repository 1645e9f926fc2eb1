/*
 * Carries the settings of one request: url, method, headers, an optional body, a download path,
 * three timeouts, and a map of tags keyed by class. The Builder starts as GET with 10-second
 * timeouts. newBuilder copies every field back into a Builder, so a changed request can be made
 * from an existing one. Headers and tags are copied into new maps on build and on newBuilder, so
 * edits to one map do not show in the other; the body and the tag values themselves are shared.
 */
package com.yy.grace;

import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request; T is the type the call hands back.
 */
public class Request<T> {

    /**
     * The group a request belongs to, which the retry strategy is told.
     */
    public enum Group {
        /**
         * The only group; group() returns it for every request.
         */
        DEFAULT
    }

    private final String mUrl;
    private final String mMethod;
    /**
     * Keeps insertion order and holds one value per name.
     */
    private final Map<String, String> mHeaders;
    @Nullable private final RequestBody mBody;
    @Nullable private final String mFilePath;
    private final long mConnectTimeout;
    private final long mReadTimeout;
    private final long mWriteTimeout;

    /**
     * RealCall reads the BizTag.class entry from here and wraps this same map in the RequestTags
     * it hands to the network.
     */
    public final Map<Class<?>, Object> tags;

    private Request(Builder<T> builder) {
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        mHeaders = new LinkedHashMap<>(builder.mHeaders);
        mBody = builder.mBody;
        mFilePath = builder.mFilePath;
        mConnectTimeout = builder.mConnectTimeout;
        mReadTimeout = builder.mReadTimeout;
        mWriteTimeout = builder.mWriteTimeout;
        tags = new LinkedHashMap<>(builder.mTags);
    }

    public String url() {
        return mUrl;
    }

    public String method() {
        return mMethod;
    }

    public Map<String, String> headers() {
        // Returns the map itself, not a copy.
        return mHeaders;
    }

    @Nullable
    public RequestBody body() {
        return mBody;
    }

    /**
     * Where a download is stored.
     */
    @Nullable
    public String filePath() {
        return mFilePath;
    }

    /**
     * In milliseconds, as are the read and write timeouts.
     */
    public long connectTimeout() {
        return mConnectTimeout;
    }

    public long readTimeout() {
        return mReadTimeout;
    }

    public long writeTimeout() {
        return mWriteTimeout;
    }

    /**
     * Always DEFAULT, and this is what RealCall passes to the retry strategy.
     */
    public Group group() {
        return Group.DEFAULT;
    }

    public Builder<T> newBuilder() {
        return new Builder<>(this);
    }

    public static class Builder<T> {

        /**
         * 10 seconds, used for the connect, read and write timeouts unless they are set.
         */
        private static final long DEFAULT_TIMEOUT_MS = 10_000;

        private String mUrl;
        private String mMethod = "GET";
        private final Map<String, String> mHeaders;
        private RequestBody mBody;
        private String mFilePath;
        private long mConnectTimeout = DEFAULT_TIMEOUT_MS;
        private long mReadTimeout = DEFAULT_TIMEOUT_MS;
        private long mWriteTimeout = DEFAULT_TIMEOUT_MS;
        private final Map<Class<?>, Object> mTags;

        public Builder() {
            mHeaders = new LinkedHashMap<>();
            mTags = new LinkedHashMap<>();
        }

        /**
         * Used by newBuilder. It copies the headers and tags, so the new Request does not share
         * those maps with this one.
         */
        private Builder(Request<T> request) {
            mUrl = request.mUrl;
            mMethod = request.mMethod;
            mHeaders = new LinkedHashMap<>(request.mHeaders);
            mBody = request.mBody;
            mFilePath = request.mFilePath;
            mConnectTimeout = request.mConnectTimeout;
            mReadTimeout = request.mReadTimeout;
            mWriteTimeout = request.mWriteTimeout;
            mTags = new LinkedHashMap<>(request.tags);
        }

        public Builder<T> url(String url) {
            mUrl = url;
            return this;
        }

        /**
         * @param body null for GET
         */
        public Builder<T> method(String method, @Nullable RequestBody body) {
            mMethod = method;
            mBody = body;
            return this;
        }

        /**
         * Sets the header, replacing any value it had.
         */
        public Builder<T> addHeader(String name, String value) {
            mHeaders.put(name, value);
            return this;
        }

        /**
         * The key is the class given, not value.getClass(), so a BizTag stored under
         * AbstractBizTag.class is not found under BizTag.class. A second value under the same
         * class replaces the first.
         */
        public <V> Builder<T> tag(Class<? super V> type, V value) {
            mTags.put(type, value);
            return this;
        }

        public Builder<T> filePath(String filePath) {
            mFilePath = filePath;
            return this;
        }

        /**
         * Stored as given, in milliseconds, with no range check.
         */
        public Builder<T> connectTimeout(long timeoutMs) {
            mConnectTimeout = timeoutMs;
            return this;
        }

        public Builder<T> readTimeout(long timeoutMs) {
            mReadTimeout = timeoutMs;
            return this;
        }

        public Builder<T> writeTimeout(long timeoutMs) {
            mWriteTimeout = timeoutMs;
            return this;
        }

        /**
         * build does not check that a url was set; an unset url stays null.
         */
        public Request<T> build() {
            return new Request<>(this);
        }
    }
}

/*
 * Runs one request through the network of its Grace, with retries. execute runs on the caller's
 * thread, and enqueue runs the same path on the Grace executor and reports to the callback. Each
 * attempt converts the request, makes a fresh NetCall, sends, rejects a status outside 2xx, and
 * then returns the raw body or response or converts the body. The NetCall is disconnected unless
 * the raw body or response was handed back. cancel sets a flag that is checked between steps and
 * also cancels the current NetCall.
 */
package com.yy.grace;

import androidx.annotation.Nullable;

import com.yy.grace.metric.AbstractBizTag;
import com.yy.grace.metric.BizTag;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * A call made by {@link Grace#newCall}: each attempt converts the request, runs it on a NetCall
 * of the Grace network and converts the response body; failed attempts are retried as the
 * RetryStrategy allows.
 */
final class RealCall<T> implements Call<T> {

    private final Grace mGrace;
    private final Request<T> mRequest;
    private final Type mResponseType;
    /**
     * Volatile because cancel runs on a different thread from the attempt.
     */
    private volatile boolean mCanceled;
    /**
     * The NetCall of the latest attempt, kept so that cancel can reach the one in flight.
     */
    @Nullable private volatile NetCall<T> mNetCall;

    RealCall(Grace grace, Request<T> request, Type responseType) {
        mGrace = grace;
        mRequest = request;
        mResponseType = responseType;
    }

    @Override
    public Request<T> request() {
        return mRequest;
    }

    @Override
    public T execute() throws IOException {
        return execute(null);
    }

    @Override
    public void enqueue(Callback<T> callback) {
        // Any Throwable from execute goes to onFailure, not only an IOException. onResponse is
        // called outside the try, so an exception it throws does not become an onFailure call.
        mGrace.mExecutor.execute(() -> {
            T result;
            try {
                result = execute(callback);
            } catch (Throwable t) {
                callback.onFailure(t);
                return;
            }
            callback.onResponse(result);
        });
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public void cancel() {
        mCanceled = true;
        // Read once, so the null check and the cancel act on the same NetCall.
        NetCall<T> netCall = mNetCall;
        if (netCall != null) {
            netCall.cancel();
        }
    }

    private T execute(@Nullable Callback<T> callback) throws IOException {
        RetryStrategy retryStrategy = mGrace.mRetryStrategy;
        // attempt counts the failures so far. With retryTimes() of 2 the call makes at most 3
        // attempts: attempt is 0 and then 1 on the first two failures, and at 2 the exception is
        // thrown.
        for (int attempt = 0; ; attempt++) {
            try {
                return attempt(callback);
            } catch (IOException e) {
                // Only an IOException is retried. Any other exception, such as the
                // IllegalArgumentException for a missing converter, propagates at once.
                // Cancellation, a null strategy, or the strategy refusing this NetCode also ends
                // the loop.
                if (mCanceled || retryStrategy == null || attempt >= retryStrategy.retryTimes()
                        || !retryStrategy.enableRetry(NetCode.getErrorCodeByExc(e), e, mRequest.group())) {
                    throw e;
                }
                // The tag is looked up under BizTag.class and marked, so that later statistics
                // reports show the retry.
                Object bizTag = mRequest.tags.get(BizTag.class);
                if (bizTag instanceof AbstractBizTag) {
                    ((AbstractBizTag) bizTag).setRetry(true);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private T attempt(@Nullable Callback<T> callback) throws IOException {
        Request<T> request = mRequest;
        // The converter is looked up by the response type and applied to the original request on
        // every attempt, so each retry starts from the same input.
        Converter<Request<T>, Request<T>> requestConverter = mGrace.requestConverter(mResponseType);
        if (requestConverter != null) {
            request = requestConverter.convert(request, null, null, null);
        }
        // A new NetCall for each attempt, given the tags of the converted request.
        NetCall<T> netCall = mGrace.mNetworkFactory.<T>networkConverter(mGrace.mNetwork)
                .convert(mGrace.mNetwork, new RequestTags(request.tags), mGrace.mExecutor);
        mNetCall = netCall;
        // Set only when the raw body or response is returned, because the caller then owns it.
        // Every other path, including every exception, disconnects in finally.
        boolean handedOn = false;
        try {
            // Checked after mNetCall is set, so a cancel that comes earlier is caught here and a
            // cancel that comes later reaches the NetCall.
            if (mCanceled) {
                throw new IOException("Canceled");
            }
            AbstractResponse response = netCall.executeRequest(request);
            // Any status outside 200–299 becomes an IOException and so goes through the retry
            // check. For example, 503 gives "HTTP 503", which NetCode maps to IO_ERROR.
            if (response.code() < 200 || response.code() >= 300) {
                throw new IOException("HTTP " + response.code());
            }
            if (mResponseType == ResponseBody.class || mResponseType == AbstractResponse.class) {
                handedOn = true;
                return (T) (mResponseType == ResponseBody.class ? response.body() : response);
            }
            Converter<ResponseBody, T> responseConverter = mGrace.responseConverter(mResponseType);
            if (responseConverter == null) {
                throw new IllegalArgumentException("No response converter for " + mResponseType);
            }
            // The converter is handed this call, the callback (null for execute) and the response,
            // along with the body.
            T result = responseConverter.convert(response.body(), this, callback, response);
            // A cancel during conversion throws away the result.
            if (mCanceled) {
                throw new IOException("Canceled");
            }
            return result;
        } finally {
            if (!handedOn) {
                netCall.disconnect();
            }
        }
    }
}

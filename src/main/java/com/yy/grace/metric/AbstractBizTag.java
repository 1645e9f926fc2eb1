package com.yy.grace.metric;

/**
 * A request's tag for statistics, set under {@link BizTag}.class.
 */
public abstract class AbstractBizTag {

    /**
     * Volatile because the retrying thread sets it and statistics read it from another thread.
     */
    private volatile boolean mRetry;

    /**
     * The tag the request's events are logged under.
     */
    public abstract String logTag();

    /**
     * True once the call has retried the request.
     */
    public boolean isRetry() {
        return mRetry;
    }

    public void setRetry(boolean retry) {
        mRetry = retry;
    }
}

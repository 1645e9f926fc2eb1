package com.yy.grace.stat;

import com.yy.grace.metric.NetStatMetrics;

/**
 * Receives the statistics of every call; a caller hands one to the Grace builder.
 */
public interface INetStat {

    /**
     * StatTest expects one call per request, and for a followed redirect only the final hop.
     */
    void stat(NetStatMetrics metrics, int type);
}

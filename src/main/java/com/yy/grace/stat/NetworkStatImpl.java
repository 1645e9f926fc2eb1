package com.yy.grace.stat;

import com.yy.grace.Grace;
import com.yy.grace.metric.NetStatMetrics;

/**
 * Hands each report to the INetStat given to Grace, and drops it when none was given.
 */
public class NetworkStatImpl implements INetStat {

    @Override
    public void stat(NetStatMetrics metrics, int type) {
        // Looked up on every report rather than kept, so it follows whatever Grace currently
        // holds.
        INetStat netStat = Grace.getNetStat();
        if (netStat != null) {
            netStat.stat(metrics, type);
        }
    }
}

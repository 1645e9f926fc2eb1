/*
 * A statistics tag that carries a business type, a file flag and a fail-over flag. Its log tag is
 * "Grace_" followed by the business type.
 */
package com.yy.grace.metric;

public class BizTag extends AbstractBizTag {

    private final int mBusinessType;
    private final boolean mIsFile;
    private final boolean mFailOver;

    public BizTag(int businessType, boolean isFile, boolean failOver) {
        mBusinessType = businessType;
        mIsFile = isFile;
        mFailOver = failOver;
    }

    @Override
    public String logTag() {
        // A business type of 7 gives "Grace_7".
        return "Grace_" + mBusinessType;
    }

    public int getBusinessType() {
        return mBusinessType;
    }

    public boolean isFile() {
        return mIsFile;
    }

    public boolean getFailOver() {
        return mFailOver;
    }
}

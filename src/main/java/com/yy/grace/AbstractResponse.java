/*
 * A response that an attempt returns. RealCall checks its code for the 2xx range before it uses
 * the body.
 */
package com.yy.grace;

import androidx.annotation.Nullable;

public abstract class AbstractResponse {

    public abstract int code();

    @Nullable
    public abstract String header(String name);

    public abstract ResponseBody body();
}

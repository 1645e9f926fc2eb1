package com.yy.grace;

import java.io.InputStream;

public abstract class ResponseBody {

    /**
     * The length in bytes, or -1 when unknown.
     */
    public abstract long contentLength();

    public abstract InputStream byteStream();

    /**
     * When a call returns this body as its result, the caller must close it, because RealCall does
     * not disconnect then.
     */
    public abstract void close();
}

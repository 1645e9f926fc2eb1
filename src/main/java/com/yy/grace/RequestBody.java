package com.yy.grace;

import java.io.IOException;

import okio.BufferedSink;

/**
 * A request body; a caller subclasses it for a raw body.
 */
public abstract class RequestBody {

    /**
     * The media type, such as "text/plain; charset=utf-8".
     */
    public abstract String contentType();

    /**
     * Every retried attempt sends the same body object, so writeTo may run more than once.
     */
    public abstract void writeTo(BufferedSink sink) throws IOException;
}

package com.yy.grace;

/**
 * Where the library writes its logs; a message is formatted with {@link String#format} only when
 * args are given.
 */
public interface ILog {

    /**
     * When args are given, msg uses String.format syntax.
     */
    void d(String tag, String msg, Object... args);

    void i(String tag, String msg, Object... args);

    void e(String tag, String msg, Object... args);
}

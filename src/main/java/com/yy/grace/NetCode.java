/*
 * Maps an I/O failure to a negative code, so a failure can be reported where an HTTP status would
 * go and can be tested by a retry strategy.
 */
package com.yy.grace;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * The codes a failed call reports in place of an HTTP status.
 */
public class NetCode {

    public static final int IO_ERROR = -100;
    public static final int TIMEOUT = -101;
    public static final int UNKNOWN_HOST = -102;
    public static final int CONNECT_REFUSED = -103;
    public static final int SSL_ERROR = -104;

    /**
     * The checks run in order and the first match wins. A SocketTimeoutException gives -101;
     * anything unmatched, such as a plain IOException, gives IO_ERROR (-100).
     */
    public static int getErrorCodeByExc(IOException e) {
        if (e instanceof SocketTimeoutException) {
            return TIMEOUT;
        } else if (e instanceof UnknownHostException) {
            return UNKNOWN_HOST;
        } else if (e instanceof ConnectException) {
            return CONNECT_REFUSED;
        } else if (e instanceof SSLException) {
            return SSL_ERROR;
        }
        return IO_ERROR;
    }
}

package com.yy.grace.network.okhttp;

/**
 * Marks that the response headers of a call arrived.
 */
public class OkHttpStatMetric {
}

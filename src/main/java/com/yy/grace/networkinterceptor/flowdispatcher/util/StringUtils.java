/*
 * Null-safe check that a string holds at least one character.
 */
package com.yy.grace.networkinterceptor.flowdispatcher.util;

public class StringUtils {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}

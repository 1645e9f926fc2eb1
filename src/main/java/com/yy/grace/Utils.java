/*
 * Closes a resource, doing nothing for null and ignoring any Exception that close throws.
 */
package com.yy.grace;

import androidx.annotation.Nullable;

import java.io.Closeable;

public class Utils {

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}

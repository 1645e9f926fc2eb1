package com.yy.grace.converter.file;

import com.yy.grace.Callback;

/**
 * The callback of a download: its progress, and whether the caller wants it stopped.
 */
public interface FileCallback<T> extends Callback<T> {

    /**
     * Called as the download's bytes arrive.
     */
    void onProgress(long current, long total);

    boolean isCancel();
}

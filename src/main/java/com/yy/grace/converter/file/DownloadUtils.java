package com.yy.grace.converter.file;

public enum DownloadUtils {
    INSTANCE;

    /**
     * The same id for the same url and path; it names the download's temp file.
     */
    public int generateId(String url, String path) {
        // This is a hash, so two different url and path pairs can share an id.
        return (url + "|" + path).hashCode();
    }
}

/*
 * Rewrites a file-download request before it is sent, so that it resumes from the bytes already
 * saved in the temp file.
 */
package com.yy.grace.converter.file;

import androidx.annotation.Nullable;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Call;
import com.yy.grace.Callback;
import com.yy.grace.Converter;
import com.yy.grace.Grace;
import com.yy.grace.Request;

import java.io.IOException;

public class FileRequestConverter<T> implements Converter<Request<T>, Request<T>> {

    @Nullable
    @Override
    public Request<T> convert(Request<T> value, @Nullable Call<Request<T>> call, @Nullable Callback<Request<T>> callback, @Nullable AbstractResponse abstractResponse) throws IOException {
        long downloadLength = 0;
        // Any failure while creating the files is printed, and the request then asks for the body
        // from offset 0.
        try {
            downloadLength = FileRequest.downloadRange(value.filePath(), value.url().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Grace.getILog().i("FileRequest", "Download Request: %s Range:%d ", value.filePath(), downloadLength);

        // An open-ended range such as "bytes=1000-" requests the rest from that offset. Identity
        // encoding keeps the body uncompressed, so byte counts line up with file offsets.
        return value.newBuilder()
                .addHeader("Range", "bytes=" + downloadLength + "-")
                .addHeader("Accept-Encoding", "identity")
                .build();
    }
}

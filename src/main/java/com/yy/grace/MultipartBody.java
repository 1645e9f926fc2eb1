/*
 * Builds a multipart/form-data body. Each instance draws a random UUID as its boundary and puts it
 * in the content type. writeTo writes every part as a boundary line, a Content-Disposition header
 * with the name and an optional filename, the part's own content type, a blank line and the part's
 * bytes, and then ends with a closing delimiter. The Builder keeps the parts in order, and build
 * copies the list.
 */
package com.yy.grace;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okio.BufferedSink;

/**
 * A multipart/form-data body.
 */
public class MultipartBody extends RequestBody {

    /**
     * A fresh boundary for each instance. The header from contentType and the delimiters from
     * writeTo match only because both come from the same instance.
     */
    private final String mBoundary = UUID.randomUUID().toString();
    private final List<Part> mParts;

    private MultipartBody(Builder builder) {
        mParts = new ArrayList<>(builder.mParts);
    }

    @Override
    public String contentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // With no parts, only the closing delimiter "--boundary--" is written.
        for (Part part : mParts) {
            sink.writeUtf8("--" + mBoundary + "\r\n");
            sink.writeUtf8("Content-Disposition: form-data; name=\"" + part.mName + "\"");
            // A null fileName leaves a plain field. A non-null one adds filename= to the
            // disposition.
            if (part.mFileName != null) {
                sink.writeUtf8("; filename=\"" + part.mFileName + "\"");
            }
            sink.writeUtf8("\r\nContent-Type: " + part.mBody.contentType() + "\r\n\r\n");
            // The nested body writes straight into the same sink, so its length need not be known
            // in advance.
            part.mBody.writeTo(sink);
            // The CRLF ends the part's data, so the next "--boundary" starts on a line of its own.
            sink.writeUtf8("\r\n");
        }
        sink.writeUtf8("--" + mBoundary + "--\r\n");
    }

    private static class Part {
        final String mName;
        @Nullable final String mFileName;
        final RequestBody mBody;

        Part(String name, @Nullable String fileName, RequestBody body) {
            mName = name;
            mFileName = fileName;
            mBody = body;
        }
    }

    public static class Builder {

        private final List<Part> mParts = new ArrayList<>();

        /**
         * @param fileName null for a plain field
         */
        public Builder addPart(String name, @Nullable String fileName, RequestBody body) {
            mParts.add(new Part(name, fileName, body));
            return this;
        }

        public MultipartBody build() {
            return new MultipartBody(this);
        }
    }
}

/*
 * Keeps form fields in the order they were added and writes them as name=value pairs joined by
 * '&', with each side URL-encoded as UTF-8. build copies the Builder's lists, so fields added to
 * the Builder afterwards do not reach a body that is already built.
 */
package com.yy.grace;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSink;

/**
 * A body of url-encoded fields.
 */
public class FormBody extends RequestBody {

    private final List<String> mNames;
    private final List<String> mValues;

    private FormBody(Builder builder) {
        mNames = new ArrayList<>(builder.mNames);
        mValues = new ArrayList<>(builder.mValues);
    }

    @Override
    public String contentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // With no fields nothing is written at all. With two fields the output is a=1&b=2.
        for (int i = 0; i < mNames.size(); i++) {
            if (i > 0) {
                sink.writeUtf8("&");
            }
            // URLEncoder uses form encoding, so a space becomes '+': the field "a b" with value "c
            // d" is written as a+b=c+d.
            sink.writeUtf8(URLEncoder.encode(mNames.get(i), "UTF-8"))
                    .writeUtf8("=")
                    .writeUtf8(URLEncoder.encode(mValues.get(i), "UTF-8"));
        }
    }

    public static class Builder {

        private final List<String> mNames = new ArrayList<>();
        private final List<String> mValues = new ArrayList<>();

        public Builder add(String name, String value) {
            mNames.add(name);
            mValues.add(value);
            return this;
        }

        public FormBody build() {
            return new FormBody(this);
        }
    }
}

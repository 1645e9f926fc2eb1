/*
 * Supplies the file-download converters for requests and responses whose target type is exactly
 * File, and returns null for every other type.
 */
package com.yy.grace.converter.file;

import androidx.annotation.Nullable;

import com.yy.grace.Converter;
import com.yy.grace.Request;
import com.yy.grace.RequestBody;
import com.yy.grace.ResponseBody;

import java.io.File;
import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

public class FileConverterFactory implements Converter.Factory {

    @Nullable
    @Override
    public Converter<ResponseBody, ?> responseConverter(@NotNull Type type) {
        // This is an exact class match, so subclasses of File and all other types fall through to
        // null.
        if (type == File.class) {
            return new FileResponseConverter<>();
        }
        return null;
    }


    @Override
    public Converter<?, RequestBody> requestBodyConverter(@NotNull Type type) {
        return null;
    }


    @Override
    public <T> Converter<?, Request<T>> requestConverter(@NotNull Type type) {
        if (type == File.class) {
            return new FileRequestConverter<T>();
        }
        return null;
    }
}

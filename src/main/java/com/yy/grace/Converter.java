package com.yy.grace;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Turns a value of type F into a T: a request before it is sent, or a response body after.
 */
public interface Converter<F, T> {

    /**
     * For a request conversion, call, callback and response are all null. For a response body,
     * RealCall passes all three.
     */
    T convert(F value, @Nullable Call<T> call, @Nullable Callback<T> callback, @Nullable AbstractResponse response) throws IOException;

    /**
     * Gives the converters for a response type, or null when it does not handle that type.
     */
    interface Factory {

        @Nullable
        Converter<ResponseBody, ?> responseConverter(Type type);

        @Nullable
        Converter<?, RequestBody> requestBodyConverter(Type type);

        @Nullable
        <T> Converter<?, Request<T>> requestConverter(Type type);
    }
}

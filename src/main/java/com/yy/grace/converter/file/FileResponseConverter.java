/*
 * Converts a response body by handing the body, call, callback and response to a new FileRequest
 * and returning what its handleResponse gives.
 */
package com.yy.grace.converter.file;

import androidx.annotation.Nullable;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Call;
import com.yy.grace.Callback;
import com.yy.grace.Converter;
import com.yy.grace.ResponseBody;

import java.io.IOException;

public class FileResponseConverter<T> implements Converter<ResponseBody, T> {

    @Override
    public T convert(ResponseBody value, @Nullable Call<T> call, @Nullable Callback<T> callback, @Nullable AbstractResponse response) throws IOException {
        // A new FileRequest for each conversion, so none of its state outlives one attempt.
        return new FileRequest<>(call, value, callback, response).handleResponse();
    }
}

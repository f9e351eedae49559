/*
 * Decodes a response body in two passes: first only the code and message, then the full target
 * type. A non-200 code becomes a ServerException, so callers receive an error instead of a decoded
 * object.
 */
package com.talvavia.network.gsonconvert;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.talvavia.network.errorhandler.ServerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Converter;

final class NWGsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    NWGsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        // The body stream can be read only once, so it is kept as a string for both passes.
        String responseString = value.string();

        // 对于200，走系列
        MiniBody body = gson.fromJson(responseString, MiniBody.class);

        // A missing code field stays 0 and counts as a failure.
        if (body.code != 200) {
            value.close();
            throw new ServerException(body.code , body.message);
        }

        MediaType type = value.contentType();
        // The body is re-encoded with the response charset, UTF-8 by default.
        Charset charset = type != null ? type.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(responseString.getBytes(charset));
        InputStreamReader isr = new InputStreamReader(inputStream, charset);
        JsonReader jsonReader = gson.newJsonReader(isr);
        try {
            return adapter.read(jsonReader);
        } finally {
            value.close();
        }
    }
}

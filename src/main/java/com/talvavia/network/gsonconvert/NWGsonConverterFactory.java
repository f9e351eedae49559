/*
 * Retrofit converter factory that builds Gson-based request and response converters for any
 * declared type, all from one shared Gson instance. Response converters check the reply code
 * before decoding, by way of NWGsonResponseBodyConverter.
 */
package com.talvavia.network.gsonconvert;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 使用gson转换数据流的工厂
 */
public final class NWGsonConverterFactory extends Converter.Factory {
    /**
     * 给定默认的gson对象
     */
    public static NWGsonConverterFactory create() {
        return create(new Gson());
    }

    /**
     * 给定用户定制的gson对象
     */
    public static NWGsonConverterFactory create(Gson gson) {
        // A null Gson fails here at creation rather than on the first conversion.
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        return new NWGsonConverterFactory(gson);
    }

    private final Gson gson;

    private NWGsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        // The adapter is looked up for the full generic type, e.g. BaseResponse<User>, so the
        // payload field decodes to User.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new NWGsonResponseBodyConverter<>(gson, adapter);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new NWGsonRequestBodyConverter<>(gson, adapter);
    }
}

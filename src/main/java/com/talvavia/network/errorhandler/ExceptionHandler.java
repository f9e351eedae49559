/*
 * Maps any Throwable from a request into a ResponseThrowable with an error code and a user-facing
 * message, so callers such as BaseObserver deal with one type.
 */
package com.talvavia.network.errorhandler;

import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;

import org.json.JSONException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.ParseException;

import javax.net.ssl.SSLException;

import retrofit2.HttpException;

/**
 * 把请求过程中的异常统一转换成 ResponseThrowable
 */
public class ExceptionHandler {

    public static ResponseThrowable handleException(Throwable e) {
        if (e instanceof ResponseThrowable) {
            // Already converted, so it is returned unchanged and nothing is wrapped twice.
            return (ResponseThrowable) e;
        }
        ResponseThrowable ex;
        if (e instanceof ServerException) {
            // 业务错误保留服务端的 code 与 message
            ServerException serverException = (ServerException) e;
            ex = new ResponseThrowable(e, serverException.code);
            ex.message = serverException.message;
        } else if (e instanceof HttpException) {
            ex = new ResponseThrowable(e, ERROR.HTTP_ERROR);
            ex.message = "网络错误：" + ((HttpException) e).code();
        } else if (e instanceof JsonParseException || e instanceof JSONException
                || e instanceof ParseException || e instanceof MalformedJsonException) {
            ex = new ResponseThrowable(e, ERROR.PARSE_ERROR);
            ex.message = "解析错误";
        } else if (e instanceof SSLException) {
            ex = new ResponseThrowable(e, ERROR.SSL_ERROR);
            ex.message = "证书验证失败";
        } else if (e instanceof InterruptedIOException) {
            // SocketTimeoutException 也在此列
            ex = new ResponseThrowable(e, ERROR.TIMEOUT_ERROR);
            ex.message = "连接超时";
        } else if (e instanceof ConnectException || e instanceof UnknownHostException
                || e instanceof IOException) {
            ex = new ResponseThrowable(e, ERROR.NETWORK_ERROR);
            ex.message = "网络连接失败，请检查网络";
        } else {
            // Anything else, including runtime errors from application code, ends up here.
            ex = new ResponseThrowable(e, ERROR.UNKNOWN);
            ex.message = "未知错误";
        }
        return ex;
    }
}

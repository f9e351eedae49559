/*
 * Builds the MD5 request signature from a request's parameters and the key from signKeyProvider, a
 * public field that can be replaced.
 */
package com.talvavia.network.utils;

import com.talvavia.network.base.SignKeyProvider;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * 请求签名：参数按名字排序拼成 name=value&...&key=签名密钥，再取 MD5（小写）
 */
public class SignUtil {

    /**
     * 签名密钥来源
     */
    public static SignKeyProvider signKeyProvider = new SignKeyProvider() {
        @Override
        public String getSignKey() {
            return "YOUR_SIGN_KEY";
        }
    };

    /**
     * 参与签名的参数：url 查询参数、表单字段（解码后的值）以及 customerParams
     */
    public static String getSign(Request request, Map<String, String> customerParams) {
        // TreeMap sorts names in String order, so uppercase names come before lowercase ones. A
        // later put with the same name wins, so form fields override query parameters and
        // customerParams override both.
        Map<String, String> params = new TreeMap<>();
        HttpUrl url = request.url();
        for (String name : url.queryParameterNames()) {
            // For a repeated query parameter, only its first value is used.
            params.put(name, url.queryParameter(name));
        }
        if (request.body() instanceof FormBody) {
            FormBody body = (FormBody) request.body();
            for (int i = 0; i < body.size(); i++) {
                params.put(body.name(i), body.value(i));
            }
        }
        if (customerParams != null) {
            params.putAll(customerParams);
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey()).append('=')
                    .append(entry.getValue() == null ? "" : entry.getValue()).append('&');
        }
        // Example: parameters b=2 and a=1 give "a=1&b=2&key=" followed by the key, and that whole
        // string is hashed.
        builder.append("key=").append(signKeyProvider.getSignKey());
        return DigestUtil.md5(builder.toString());
    }
}

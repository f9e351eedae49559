/*
 * OkHttp interceptor that signs outgoing requests and adds shared fields and headers. It gathers
 * game_version and platform into customerParams, has SignUtil sign the original request with them,
 * rebuilds form bodies to carry sign plus those fields, then forces a form-urlencoded Content-Type
 * and adds the user's token as authorization before proceeding.
 */
package org.cocos2dx.javascript.network;

import android.util.ArrayMap;

import com.talvavia.network.base.INetWorkConfig;
import com.talvavia.network.utils.SignUtil;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.base.UserInfoProvider;
import org.cocos2dx.javascript.util.PkgUtil;
import org.cocos2dx.javascript.util.StringUtil;

public class BCHttpRequestInterceptor implements Interceptor {

    private INetWorkConfig netWorkConfig;

    public BCHttpRequestInterceptor(INetWorkConfig netWorkConfig) {
        this.netWorkConfig = netWorkConfig;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        RequestBody originalRequestBody = originalRequest.body();
        // 增加签名信息
        Map<String, String> customerParams = new ArrayMap<>();
        String appVersionName = PkgUtil.getAppVersionName(BombApplication.app);
        // An empty or missing version name leaves game_version out of both the signature and the
        // body.
        if (!StringUtil.isEmpty(appVersionName)) {
            customerParams.put("game_version", appVersionName);
        }
        customerParams.put("platform", "android");
        // 获取签名信息
        String signStr = SignUtil.getSign(chain.request(), customerParams);
        FormBody newRequestBody = null;
        if (originalRequestBody instanceof FormBody) {
            // 重新构建新的Request.RequestBody
            newRequestBody = createNewBodyBySign((FormBody) originalRequestBody, signStr, customerParams);
        }
        Request.Builder requestBuilder = originalRequest.newBuilder();
        requestBuilder.url(originalRequest.url());
        // Non-form bodies, a missing body included, pass through unchanged with no sign field, yet
        // still get the form Content-Type below.
        if (newRequestBody == null) {
            requestBuilder.method(originalRequest.method(), originalRequestBody);
        } else {
            requestBuilder.method(originalRequest.method(), newRequestBody);
        }
        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded");
        // authorization is added only when the user info and its token are both non-null.
        if (UserInfoProvider.getInst().get() != null) {
            if (UserInfoProvider.getInst().get().token != null) {
                requestBuilder.header("authorization", UserInfoProvider.getInst().get().token);
            }
        }
        return chain.proceed(requestBuilder.build());
    }

    /**
     * 为FormBody添加sign等参数
     */
    private FormBody createNewBodyBySign(FormBody originalRequestBody, String signStr, Map<String, String> customerParams) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        // The new body holds sign first, then the customerParams entries, then the original fields
        // copied in encoded form; a caller field with one of these names is sent twice.
        formBuilder.addEncoded("sign", signStr);
        if (customerParams != null && customerParams.size() > 0) {
            for (Map.Entry<String, String> entry : customerParams.entrySet()) {
                formBuilder.addEncoded(entry.getKey(), entry.getValue());
            }
        }
        for (int i = 0; i < originalRequestBody.size(); i++) {
            formBuilder.addEncoded(originalRequestBody.encodedName(i), originalRequestBody.encodedValue(i));
        }
        return formBuilder.build();
    }

}

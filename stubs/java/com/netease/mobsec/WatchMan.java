// 替身（stand-in）：网易易盾 MobSec 安全 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.netease.mobsec;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 安全 SDK 入口。init 在 productId 非空时成功；getTokenAsync 在已初始化时给出一个由随机 UUID 生成的 token，
 * 未初始化时回调 CODE_NOT_INIT、token 为 null。token 回调投递到主线程。
 */
public class WatchMan {

    public static final int CODE_OK = 200;
    /**
     * productId 为空
     */
    public static final int CODE_INVALID_PRODUCT = 401;
    /**
     * 未初始化就取 token
     */
    public static final int CODE_NOT_INIT = 402;

    private static volatile String productId;
    private static volatile WatchManConf conf;

    public static void init(Context context, String productId, WatchManConf conf, InitCallback callback) {
        if (TextUtils.isEmpty(productId)) {
            callback.onResult(CODE_INVALID_PRODUCT, "productId 为空");
            return;
        }
        WatchMan.productId = productId;
        WatchMan.conf = conf;
        callback.onResult(CODE_OK, "ok");
    }

    /**
     * The timeout argument is ignored here. The token is a random value posted to the main thread,
     * not one issued by the service.
     */
    public static void getTokenAsync(int timeout, final GetTokenCallback callback) {
        final boolean initialized = productId != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (initialized) {
                    callback.onResult(CODE_OK, "ok", UUID.randomUUID().toString().replace("-", ""));
                } else {
                    callback.onResult(CODE_NOT_INIT, "未初始化", null);
                }
            }
        });
    }
}

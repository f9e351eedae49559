// 替身（stand-in）：网易七鱼客服 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.qiyukf.nimlib.sdk.RequestCallback;

/**
 * 客服 SDK 入口。替身不连服务器、不显示界面：只保存配置和用户信息，
 * 并记下最近一次打开客服会话时的标题和来源（见 getLastTitle / getLastSource）。
 */
public class Unicorn {

    private static final String TAG = "Unicorn";

    /**
     * setUserInfo 在 config 之前调用时的错误码（未初始化）
     */
    public static final int CODE_NOT_CONFIG = 1000;

    private static Context sContext;
    private static String sAppKey;
    private static YSFOptions sOptions;
    private static UnicornImageLoader sImageLoader;
    private static YSFUserInfo sUserInfo;
    private static String sLastTitle;
    private static ConsultSource sLastSource;

    /**
     * 初始化；appKey 为空时返回 false 且不保存
     */
    public static synchronized boolean config(Context context, String appKey, YSFOptions options, UnicornImageLoader imageLoader) {
        if (TextUtils.isEmpty(appKey)) {
            Log.e(TAG, "config: appKey 为空");
            return false;
        }
        sContext = context.getApplicationContext();
        sAppKey = appKey;
        // The options and the image loader are only kept. This stub never loads an image through
        // the loader.
        sOptions = options;
        sImageLoader = imageLoader;
        return true;
    }

    /**
     * 设置访客信息：已 config 时保存并回调 onSuccess(null)，否则回调 onFailed(CODE_NOT_CONFIG)
     */
    public static void setUserInfo(YSFUserInfo userInfo, RequestCallback<Void> callback) {
        boolean configured;
        synchronized (Unicorn.class) {
            configured = sAppKey != null;
            if (configured) {
                sUserInfo = userInfo;
            }
        }
        if (callback == null) {
            return;
        }
        if (configured) {
            callback.onSuccess(null);
        } else {
            callback.onFailed(CODE_NOT_CONFIG);
        }
    }

    /**
     * 打开客服会话：替身只记下标题和来源（未 config 时什么也不做）
     */
    public static synchronized void openServiceActivity(Context context, String title, ConsultSource source) {
        if (sAppKey == null) {
            Log.e(TAG, "openServiceActivity: 未初始化");
            return;
        }
        Log.i(TAG, "openServiceActivity: " + title);
        sLastTitle = title;
        sLastSource = source;
    }

    /**
     * 注销当前访客
     */
    public static synchronized void logout() {
        sUserInfo = null;
    }

    public static synchronized YSFUserInfo getUserInfo() {
        return sUserInfo;
    }

    public static synchronized String getLastTitle() {
        return sLastTitle;
    }

    public static synchronized ConsultSource getLastSource() {
        return sLastSource;
    }
}

// 替身（stand-in）：Sigmob/WindMill 广告 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.windmill.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * 广告 SDK 入口。startWithAppId 之后各广告才能加载成功，否则加载回调错误。
 */
public class WindMillAd {

    /**
     * Everything below is local, so nothing is fetched when later loads happen.
     */
    private static final WindMillAd sInstance = new WindMillAd();

    private volatile Context context;
    private volatile String appId;

    private WindMillAd() {
    }

    public static WindMillAd sharedAds() {
        return sInstance;
    }

    /**
     * 启动 SDK；appId 为空时返回 false
     */
    public boolean startWithAppId(Context context, String appId) {
        if (TextUtils.isEmpty(appId)) {
            Log.e("WindMillAd", "startWithAppId: appId 为空");
            return false;
        }
        // Only the context and app id are stored. No network or ad configuration is set up, as it
        // would be in the SDK.
        this.context = context.getApplicationContext();
        this.appId = appId;
        return true;
    }

    public boolean isInit() {
        return appId != null;
    }
}

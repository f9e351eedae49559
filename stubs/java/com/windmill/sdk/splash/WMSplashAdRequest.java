// 替身（stand-in）：Sigmob/WindMill 广告 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.windmill.sdk.splash;

import com.windmill.sdk.models.AdRequest;

import java.util.Map;

public class WMSplashAdRequest extends AdRequest {
    private boolean disableAutoHideAd;

    /**
     * userId is dropped here, while the SDK's request keeps it.
     */
    public WMSplashAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, options);
    }

    /**
     * true 时开屏结束后 SDK 不移除自己的视图，由应用在 onSplashClosed 里处理
     */
    public void setDisableAutoHideAd(boolean disableAutoHideAd) {
        this.disableAutoHideAd = disableAutoHideAd;
    }

    public boolean isDisableAutoHideAd() {
        return disableAutoHideAd;
    }
}

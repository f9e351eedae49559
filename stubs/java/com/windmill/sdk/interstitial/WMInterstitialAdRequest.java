// 替身（stand-in）：Sigmob/WindMill 广告 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.windmill.sdk.interstitial;

import com.windmill.sdk.models.AdRequest;

import java.util.Map;

public class WMInterstitialAdRequest extends AdRequest {
    /**
     * userId is dropped here, while the SDK's request keeps it.
     */
    public WMInterstitialAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, options);
    }
}

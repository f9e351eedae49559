// 替身（stand-in）：Sigmob/WindMill 广告 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.windmill.sdk.models;

import java.util.Map;

/**
 * 各类广告请求的公共部分：广告位 id、附加参数
 */
public class AdRequest {
    private final String placementId;
    private final Map<String, Object> options;

    public AdRequest(String placementId, Map<String, Object> options) {
        this.placementId = placementId;
        this.options = options;
    }

    public String getPlacementId() {
        return placementId;
    }

    public Map<String, Object> getOptions() {
        return options;
    }
}

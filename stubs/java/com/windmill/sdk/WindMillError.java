// 替身（stand-in）：Sigmob/WindMill 广告 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.windmill.sdk;

/**
 * 广告错误
 */
public class WindMillError {

    /**
     * SDK 未启动
     */
    public static final int ERROR_NOT_INIT = 1;
    /**
     * 广告位 id 为空
     */
    public static final int ERROR_PLACEMENT_EMPTY = 2;
    /**
     * 广告未加载就展示
     */
    public static final int ERROR_NOT_READY = 3;

    private final int errorCode;
    private final String message;

    public WindMillError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 按 SDK 状态和广告位 id 得出加载错误；可以加载时返回 null
     */
    public static WindMillError checkLoad(String placementId) {
        if (!WindMillAd.sharedAds().isInit()) {
            return new WindMillError(ERROR_NOT_INIT, "广告 SDK 未初始化");
        }
        if (placementId == null || placementId.isEmpty()) {
            return new WindMillError(ERROR_PLACEMENT_EMPTY, "广告位 id 为空");
        }
        return null;
    }

    @Override
    public String toString() {
        return "WindMillError{code=" + errorCode + ", message=" + message + "}";
    }
}

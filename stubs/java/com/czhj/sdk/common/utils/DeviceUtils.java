// 替身（stand-in）：Sigmob 广告 SDK 公共工具库的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.czhj.sdk.common.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DeviceUtils {

    /**
     * 屏幕真实尺寸（含系统栏）
     */
    public static DisplayMetrics getRealMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}

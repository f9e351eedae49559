// 替身（stand-in）：Sigmob 广告 SDK 公共工具库的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.czhj.sdk.common.utils;

import android.content.Context;

public class Dips {

    /**
     * dp 转像素（四舍五入）
     */
    public static int dipsToIntPixels(int dips, Context context) {
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

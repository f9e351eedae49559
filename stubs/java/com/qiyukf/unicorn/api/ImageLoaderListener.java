// 替身（stand-in）：网易七鱼客服 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

/**
 * 图片异步加载完成回调
 */
public interface ImageLoaderListener {
    void onLoadComplete(Bitmap bitmap);
}

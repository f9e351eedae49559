// 替身（stand-in）：SVGA 动画播放库的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.opensource.svgaplayer;

/**
 * 播放过程回调
 */
public interface SVGACallback {
    void onPause();

    void onFinished();

    void onRepeat();

    void onStep(int frame, double percentage);
}

// 替身（stand-in）：SVGA 动画播放库的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.opensource.svgaplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 播放 SVGA 动画的 ImageView。替身不画帧：startAnimation 在设置了 SVGADrawable 时开始"播放"，
 * DURATION_MILLIS 后在主线程回调 onFinished；没有 SVGADrawable 时什么也不做。
 */
public class SVGAImageView extends ImageView {

    /**
     * 一次播放的时长（毫秒）
     */
    public static final long DURATION_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SVGACallback callback;
    private boolean animating;

    /**
     * onFinished is the only callback this stub ever sends. The library's player also reports
     * onStep for each frame and onRepeat for each loop.
     */
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            animating = false;
            if (callback != null) {
                callback.onFinished();
            }
        }
    };

    public SVGAImageView(Context context) {
        super(context);
    }

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SVGAImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    public void startAnimation() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof SVGADrawable)) {
            return;
        }
        handler.removeCallbacks(finishRunnable);
        animating = true;
        handler.postDelayed(finishRunnable, DURATION_MILLIS);
    }

    public boolean isAnimating() {
        return animating;
    }
}

// 替身（stand-in）：Sigmob/WindMill 广告 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.windmill.sdk.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

import java.util.Map;

/**
 * 横幅广告视图：深蓝底、居中白字“广告”的占位 View，加载成功后按请求里的 ad_key_width / ad_key_height（dp）占位。
 * 回调都投递到主线程。SDK 已启动且广告位 id 非空时加载成功，否则回调加载错误；
 * 加载成功后被加到窗口上时回调 onAdShown。
 */
public class WMBannerView extends View {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WMBannerAdListener listener;
    private WMBannerAdRequest request;
    private boolean autoAnimation;
    private boolean ready;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WMBannerView(Context context) {
        super(context);
        setBackgroundColor(0xFF0D47A1);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(24 * getResources().getDisplayMetrics().density);
    }

    public void setAdListener(WMBannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is only stored. The placeholder never refreshes or handles clicks, so
     * onAdAutoRefreshed, onAdAutoRefreshFail and onAdClicked are never called, unlike the SDK's
     * banner, which refreshes and reports clicks.
     */
    public void setAutoAnimation(boolean autoAnimation) {
        this.autoAnimation = autoAnimation;
    }

    /**
     * No ad is fetched. Success depends only on checkLoad, so network or no-fill failures seen
     * with the SDK cannot occur here.
     */
    public void loadAd(final WMBannerAdRequest request) {
        this.request = request;
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String placementId = request.getPlacementId();
                WindMillError error = WindMillError.checkLoad(placementId);
                if (error != null) {
                    if (listener != null) {
                        listener.onAdLoadError(error, placementId);
                    }
                    return;
                }
                ready = true;
                requestLayout();
                if (listener != null) {
                    listener.onAdLoadSuccess(placementId);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * 销毁：取消未送达的回调，不再回调监听。
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        ready = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ready && listener != null) {
            listener.onAdShown(new AdInfo(request.getPlacementId()));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!ready) {
            setMeasuredDimension(0, 0);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (sizeOption("ad_key_width") * density + 0.5f);
        int height = (int) (sizeOption("ad_key_height") * density + 0.5f);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawText("广告", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
    }

    private int sizeOption(String key) {
        Map<String, Object> options = request.getOptions();
        Object value = options == null ? null : options.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}

// 替身（stand-in）：Sigmob/WindMill 广告 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.windmill.sdk.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

/**
 * 开屏广告：加载成功后往容器里放一块深绿底、居中白字“开屏广告”的占位 View，展示 SHOW_MILLIS 后关闭。回调都投递到主线程。
 * SDK 未启动或广告位 id 为空时回调 onSplashAdFailToLoad。
 * 请求未设置 setDisableAutoHideAd(true) 时，关闭时自己移除那块 View。
 */
public class WMSplashAd {

    /**
     * 开屏展示时长（毫秒）
     */
    public static final long SHOW_MILLIS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final WMSplashAdRequest request;
    private final WMSplashAdListener listener;
    private boolean ready;

    public WMSplashAd(Activity activity, WMSplashAdRequest request, WMSplashAdListener listener) {
        this.activity = activity;
        this.request = request;
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAdAndShow(final ViewGroup container) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final String placementId = request.getPlacementId();
                WindMillError error = WindMillError.checkLoad(placementId);
                if (error != null) {
                    listener.onSplashAdFailToLoad(error, placementId);
                    return;
                }
                ready = true;
                listener.onSplashAdSuccessLoad(placementId);
                if (container == null) {
                    ready = false;
                    listener.onSplashAdFailToPresent(new WindMillError(WindMillError.ERROR_NOT_READY, "没有展示容器"), placementId);
                    return;
                }
                final TextView adView = new TextView(activity);
                adView.setText("开屏广告");
                adView.setTextSize(40);
                adView.setTextColor(Color.WHITE);
                adView.setGravity(Gravity.CENTER);
                adView.setBackgroundColor(0xFF1B5E20);
                container.addView(adView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                final AdInfo adInfo = new AdInfo(placementId);
                listener.onSplashAdSuccessPresent(adInfo);
                // The splash closes after the fixed SHOW_MILLIS, with no skip or click handling,
                // so onSplashAdClicked never fires, unlike the SDK's splash.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ready = false;
                        if (!request.isDisableAutoHideAd() && adView.getParent() == container) {
                            container.removeView(adView);
                        }
                        listener.onSplashClosed(adInfo, null);
                    }
                }, SHOW_MILLIS);
            }
        });
    }
}

// 替身（stand-in）：Sigmob/WindMill 广告 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.windmill.sdk.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

import java.util.HashMap;

/**
 * 插屏广告：不显示任何画面。回调都投递到主线程。
 * loadAd：SDK 已启动且广告位 id 非空时回调加载成功，否则加载错误。
 * show：已加载时依次回调开始播放、播放结束、关闭（每次加载只能展示一次），未加载时回调播放错误。
 */
public class WMInterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WMInterstitialAdRequest request;
    private WMInterstitialAdListener listener;
    private boolean ready;

    /**
     * The activity is ignored here and in show, as are the show options. The SDK presents a
     * full-screen ad from the activity.
     */
    public WMInterstitialAd(Activity activity, WMInterstitialAdRequest request) {
        this.request = request;
    }

    public void setInterstitialAdListener(WMInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String placementId = request.getPlacementId();
                WindMillError error = WindMillError.checkLoad(placementId);
                if (error != null) {
                    if (listener != null) {
                        listener.onInterstitialAdLoadError(error, placementId);
                    }
                    return;
                }
                ready = true;
                if (listener != null) {
                    listener.onInterstitialAdLoadSuccess(placementId);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Activity activity, HashMap<String, String> options) {
        final String placementId = request.getPlacementId();
        if (!ready) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onInterstitialAdPlayError(new WindMillError(WindMillError.ERROR_NOT_READY, "广告未加载"), placementId);
                    }
                }
            });
            return;
        }
        ready = false;
        final AdInfo adInfo = new AdInfo(placementId);
        // All three callbacks fire together in one posted task. Nothing is shown and no click is
        // ever reported, unlike the SDK.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialAdPlayStart(adInfo);
                    listener.onInterstitialAdPlayEnd(adInfo);
                    listener.onInterstitialAdClosed(adInfo);
                }
            }
        });
    }
}

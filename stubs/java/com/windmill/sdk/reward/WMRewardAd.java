// 替身（stand-in）：Sigmob/WindMill 广告 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.windmill.sdk.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

import java.util.HashMap;

/**
 * 激励视频广告：不显示任何画面。回调都投递到主线程。
 * loadAd：SDK 已启动且广告位 id 非空时回调加载成功，否则加载错误。
 * show：已加载时依次回调开始播放、获得奖励、播放结束、关闭（每次加载只能展示一次），未加载时回调播放错误。
 */
public class WMRewardAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WMRewardAdRequest request;
    private WMRewardAdListener listener;
    private boolean ready;

    /**
     * The activity is ignored here and in show, as are the show options. The SDK plays a
     * full-screen video from the activity.
     */
    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        this.request = request;
    }

    public void setRewardedAdListener(WMRewardAdListener listener) {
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
                        listener.onVideoAdLoadError(error, placementId);
                    }
                    return;
                }
                ready = true;
                if (listener != null) {
                    listener.onVideoAdLoadSuccess(placementId);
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
                        listener.onVideoAdPlayError(new WindMillError(WindMillError.ERROR_NOT_READY, "广告未加载"), placementId);
                    }
                }
            });
            return;
        }
        ready = false;
        final AdInfo adInfo = new AdInfo(placementId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdPlayStart(adInfo);
                    // The reward is always granted, in the same task as play start. With the SDK,
                    // the reward follows actual video playback.
                    listener.onVideoRewarded(adInfo, new WMRewardInfo(true));
                    listener.onVideoAdPlayEnd(adInfo);
                    listener.onVideoAdClosed(adInfo);
                }
            }
        });
    }
}

// 替身（stand-in）：腾讯 GME 语音 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.gme.TMG;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 音频控制：只保存麦克风/扬声器开关、麦克风音量、黑名单和音量跟踪间隔，不采集也不播放声音。
 * 返回 0 表示成功；GME 未初始化时返回 1101，参数错误时返回 1004。
 */
public class ITMGAudioCtrl {

    private final ITMGContext context;
    private final Set<String> blackList = new HashSet<>();
    private boolean micEnabled;
    private boolean speakerEnabled;
    private int micVolume = 100;
    private float trackingInterval;

    ITMGAudioCtrl(ITMGContext context) {
        this.context = context;
    }

    public synchronized int EnableMic(boolean enable) {
        if (!context.isInitialized()) {
            return ITMGContext.AV_ERR_CONTEXT_NOT_START;
        }
        micEnabled = enable;
        return ITMGContext.AV_OK;
    }

    public synchronized int EnableSpeaker(boolean enable) {
        if (!context.isInitialized()) {
            return ITMGContext.AV_ERR_CONTEXT_NOT_START;
        }
        speakerEnabled = enable;
        return ITMGContext.AV_OK;
    }

    public synchronized int SetMicVolume(int volume) {
        if (!context.isInitialized()) {
            return ITMGContext.AV_ERR_CONTEXT_NOT_START;
        }
        if (volume < 0) {
            return ITMGContext.AV_ERR_INVALID_ARGUMENT;
        }
        micVolume = volume;
        return ITMGContext.AV_OK;
    }

    /**
     * 麦克风电平：没有真实采集，麦克风开启时为设置的音量，关闭时为 0
     */
    public synchronized int GetMicLevel() {
        return micEnabled ? micVolume : 0;
    }

    public synchronized int AddAudioBlackList(String openId) {
        if (!context.isInitialized()) {
            return ITMGContext.AV_ERR_CONTEXT_NOT_START;
        }
        if (TextUtils.isEmpty(openId)) {
            return ITMGContext.AV_ERR_INVALID_ARGUMENT;
        }
        blackList.add(openId);
        return ITMGContext.AV_OK;
    }

    public synchronized int RemoveAudioBlackList(String openId) {
        if (!context.isInitialized()) {
            return ITMGContext.AV_ERR_CONTEXT_NOT_START;
        }
        if (TextUtils.isEmpty(openId)) {
            return ITMGContext.AV_ERR_INVALID_ARGUMENT;
        }
        blackList.remove(openId);
        return ITMGContext.AV_OK;
    }

    /**
     * 开始跟踪远端音量，interval 为间隔秒数（只保存）
     */
    public synchronized int TrackingVolume(float interval) {
        if (!context.isInitialized()) {
            return ITMGContext.AV_ERR_CONTEXT_NOT_START;
        }
        trackingInterval = interval;
        return ITMGContext.AV_OK;
    }

    synchronized boolean isBlocked(String openId) {
        return blackList.contains(openId);
    }

    synchronized void reset() {
        blackList.clear();
        micEnabled = false;
        speakerEnabled = false;
        micVolume = 100;
        trackingInterval = 0;
    }
}

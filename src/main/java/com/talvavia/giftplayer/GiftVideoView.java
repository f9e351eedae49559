/*
 * Plays a local video file once over the game on a transparent TextureView and reports when it
 * stops. The MediaPlayer and the Surface are created independently, and whichever arrives second
 * attaches them, in setVideoFromSD or in onSurfaceTextureAvailable. Completion, a playback error
 * or a failure to open the file all go through videoEnded, which frees the player and then calls
 * the listener. Detaching from the window frees the player without calling the listener.
 */
package com.talvavia.giftplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.talvavia.network.utils.LogUtil;

import java.io.IOException;

/**
 * 礼物视频播放控件：用 MediaPlayer 播放本地 mp4，画面画在透明的 TextureView 上。
 * 播放结束或出错时回调 OnVideoEndedListener，由调用方移除浮层。
 */
public class GiftVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "GiftVideoView";

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private OnVideoEndedListener onVideoEndedListener;

    public GiftVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 视频出画面前保持透明，不遮住游戏画面
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    public void setOnVideoEndedListener(OnVideoEndedListener listener) {
        this.onVideoEndedListener = listener;
    }

    /**
     * 播放本地视频文件（绝对路径）。准备好就开始播，画面在 Surface 可用时接上。
     */
    public void setVideoFromSD(String path) {
        // Frees the previous player first; a video replaced this way ends without an onVideoEnded
        // call.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(false);
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepareAsync returns at once, so playback starts only here, once the file is
                // ready.
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoEnded();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.e(TAG, "礼物视频播放出错 what=" + what + ", extra=" + extra);
                videoEnded();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and the listener runs once.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            LogUtil.e(TAG, "礼物视频打开失败: " + path);
            LogUtil.e(e);
            // 调用方在本方法之后才设置监听，所以结束回调放到下一轮
            post(new Runnable() {
                @Override
                public void run() {
                    videoEnded();
                }
            });
        }
    }

    /**
     * 释放播放器后回调结束
     */
    private void videoEnded() {
        // Released before the listener runs, so a listener that removes this view finds the player
        // already null and the release in onDetachedFromWindow does nothing.
        release();
        if (onVideoEndedListener != null) {
            onVideoEndedListener.onVideoEnded();
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // 浮层被移除（或页面销毁）时停止播放
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        // Attaches a player that was created before the texture existed.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            // Detached before the Surface is released so the player does not draw into a released
            // Surface.
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        // Returning true tells TextureView that the SurfaceTexture may be released now.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    public interface OnVideoEndedListener {
        void onVideoEnded();
    }
}

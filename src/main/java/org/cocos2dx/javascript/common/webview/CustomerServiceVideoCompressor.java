package org.cocos2dx.javascript.common.webview;

import android.content.Context;
import android.os.Handler;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.common.TrackStatus;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;
import com.otaliastudios.transcoder.validator.DefaultValidator;
import com.talvavia.network.utils.LogUtil;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Compresses a video before the customer-service page uploads it, using transcoder. The callback
 * always runs on the main thread, once per compress(), with null when compression fails or is
 * cancelled.
 */
final class CustomerServiceVideoCompressor {
    private static final String TAG = "CustomerServiceVideoCompressor";
    /**
     * Shorter and longer side limits of the output, e.g. 1080×1920 becomes 720×1280 and 480×640
     * stays as it is.
     */
    private static final int MAX_MINOR_SIDE = 720;
    private static final int MAX_MAJOR_SIDE = 1280;

    interface Callback {
        void onResult(File compressed);
    }

    private final Handler main;
    private Future<Void> task;
    /**
     * Callback of the running job, cleared once it has answered, so completion, failure and
     * cancel() answer at most once between them.
     */
    private Callback pending;

    CustomerServiceVideoCompressor(Context context) {
        main = new Handler(context.getMainLooper());
    }

    /**
     * size is the display width and height of input. The output is written beside input (inside
     * the chooser's cache directory), so the chooser's release() deletes it with its other files.
     */
    void compress(File input, int[] size, Callback callback) {
        File output = new File(input.getParentFile(), "compressed-" + baseName(input) + ".mp4");
        pending = callback;
        try {
            int minor = Math.min(size[0], size[1]);
            int major = Math.max(size[0], size[1]);
            float scale = Math.min(1f, Math.min((float) MAX_MINOR_SIDE / minor, (float) MAX_MAJOR_SIDE / major));
            task = Transcoder.into(output.getPath())
                    .addDataSource(input.getPath())
                    .setVideoTrackStrategy(DefaultVideoStrategy.atMost(even(minor * scale), even(major * scale)).build())
                    .setValidator((videoStatus, audioStatus) -> {
                        // No readable video track (e.g. the device lacks the codecs) is a failure,
                        // not a file that needs no compression.
                        if (videoStatus == TrackStatus.ABSENT) {
                            throw new IllegalStateException("没有可用的视频轨道");
                        }
                        return new DefaultValidator().validate(videoStatus, audioStatus);
                    })
                    .setListenerHandler(main)
                    .setListener(new TranscoderListener() {
                        @Override
                        public void onTranscodeProgress(double progress) {
                        }

                        @Override
                        public void onTranscodeCompleted(int successCode) {
                            // Nothing was written when the input needed no transcoding, so the
                            // input itself is uploaded.
                            deliver(callback, successCode == Transcoder.SUCCESS_NOT_NEEDED ? input : output);
                        }

                        @Override
                        public void onTranscodeCanceled() {
                            deliver(callback, null);
                        }

                        @Override
                        public void onTranscodeFailed(Throwable exception) {
                            LogUtil.e(TAG, "视频压缩失败: " + exception);
                            deliver(callback, null);
                        }
                    })
                    .transcode();
        } catch (Throwable error) {
            // The transcoder could not start at all.
            LogUtil.e(TAG, "视频压缩无法开始: " + error);
            main.post(() -> deliver(callback, null));
        }
    }

    /**
     * Safe to call when nothing is running. A running job answers null.
     */
    void cancel() {
        if (task != null) {
            task.cancel(true);
        }
        Callback callback = pending;
        if (callback != null) {
            main.post(() -> deliver(callback, null));
        }
    }

    private void deliver(Callback callback, File result) {
        if (pending != callback) {
            return;
        }
        pending = null;
        task = null;
        callback.onResult(result);
    }

    /**
     * Codecs want even sizes; at least 2.
     */
    private static int even(float side) {
        return Math.max(2, Math.round(side / 2) * 2);
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}

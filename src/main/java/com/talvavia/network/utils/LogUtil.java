/*
 * Thin static wrappers over android.util.Log at warning and error level.
 */
package com.talvavia.network.utils;

import android.util.Log;

/**
 * 网络库及原生侧日志工具
 */
public class LogUtil {

    /**
     * 不带 tag 的重载使用的默认 tag
     */
    private static final String TAG = "LogUtil";

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    /**
     * 打印完整堆栈
     */
    public static void e(Throwable throwable) {
        // Log.getStackTraceString renders the exception and its causes as one message.
        Log.e(TAG, Log.getStackTraceString(throwable));
    }
}

/*
 * Runs work on the Android main thread through Handlers bound to the main Looper.
 */
package org.cocos2dx.javascript.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程调度工具
 */
public class ThreadUtil {

    private static Handler getMainHandler() {
        // A new Handler on each call; all of them post to the same main queue, so posts keep their
        // order.
        return new Handler(Looper.getMainLooper());
    }

    public static boolean isMainThread() {
        // A thread without a Looper has myLooper null, so it is reported as not the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * 投递到主线程执行
     */
    public static void post(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    /**
     * 延时 delayMillis 毫秒后在主线程执行
     */
    public static void postDelay(Runnable runnable, long delayMillis) {
        getMainHandler().postDelayed(runnable, delayMillis);
    }
}

/*
 * Null-tolerant helpers that cancel RxJava subscriptions and close streams, suited to finally
 * blocks and cleanup.
 */
package org.cocos2dx.javascript.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import io.reactivex.disposables.Disposable;

/**
 * 释放资源工具：取消订阅、关闭流
 */
public class FreeUtil {

    public static void dispose(Disposable disposable) {
        // Null and already-disposed subscriptions are skipped.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * 逐个取消后清空列表
     */
    public static void dispose(List<Disposable> disposableList) {
        if (disposableList == null) {
            return;
        }
        for (Disposable disposable : disposableList) {
            dispose(disposable);
        }
        // The list is emptied afterwards so it can be reused; a null list is ignored.
        disposableList.clear();
    }

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // A close failure is logged and swallowed, so a caller's finally block never throws
            // from here.
            JsbLogUtil.e(e);
        }
    }
}

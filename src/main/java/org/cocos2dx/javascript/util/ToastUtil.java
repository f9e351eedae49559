/*
 * Shows Android toasts through BombApplication.app from any thread. When ThreadUtil.isMainThread()
 * is true the toast is built and shown at once, otherwise the same work is handed to
 * ThreadUtil.post. The show overloads and showS use the short duration, and showL uses the long
 * one.
 */
package org.cocos2dx.javascript.util;

import android.widget.Toast;

import org.cocos2dx.javascript.BombApplication;

public class ToastUtil {
    /**
     * Shows the throwable's message text as a short toast.
     */
    public static void show(Throwable throwable) {
        showS(throwable.getMessage());
    }

    public static void show(String content) {
        showS(content);
    }

    public static void showL(final String content) {
        if (ThreadUtil.isMainThread()) {
            Toast.makeText(BombApplication.app, content, Toast.LENGTH_LONG).show();
        } else {
            // The content parameter is final, so the posted Runnable can capture it and show it
            // later on the posting thread.
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BombApplication.app, content, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static void showS(final String content) {
        if (ThreadUtil.isMainThread()) {
            Toast.makeText(BombApplication.app, content, Toast.LENGTH_SHORT).show();
        } else {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BombApplication.app, content, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

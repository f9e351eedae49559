// 替身（stand-in）：刘海屏适配库，读取窗口的 DisplayCutout（API 28+），供本工程在 JVM/Robolectric 下运行。
package com.smarx.notchlib;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * 从 DecorView 的根 WindowInsets 取 DisplayCutout 的区域；视图还没有 insets 时等它 post 后再读。
 * API 28 以下与没有缺口时 hasNotch 为 false。
 */
public class NotchScreenManager {

    private static final NotchScreenManager instance = new NotchScreenManager();

    private NotchScreenManager() {
    }

    public static NotchScreenManager getInstance() {
        return instance;
    }

    public void getNotchInfo(Activity activity, final INotchScreen.NotchScreenCallback callback) {
        // Below API 28 this always reports no notch. The library also queries vendor-specific
        // notch interfaces on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            callback.onResult(new INotchScreen.NotchScreenInfo());
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        if (decorView.getRootWindowInsets() != null) {
            callback.onResult(readInfo(decorView.getRootWindowInsets()));
            return;
        }
        decorView.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(readInfo(decorView.getRootWindowInsets()));
            }
        });
    }

    private static INotchScreen.NotchScreenInfo readInfo(WindowInsets insets) {
        INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
        if (insets != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                info.notchRects.addAll(cutout.getBoundingRects());
            }
        }
        info.hasNotch = !info.notchRects.isEmpty();
        return info;
    }
}

/*
 * Reads the status bar height from the system dimension resource, through the application's
 * resources.
 */
package org.cocos2dx.javascript.util;

import android.content.res.Resources;

import org.cocos2dx.javascript.BombApplication;

/**
 * 屏幕相关工具
 */
public class ScreenUtils {

    /**
     * 系统状态栏高度（像素），取不到时为 0
     */
    public static int getStatusBarHeight() {
        Resources resources = BombApplication.app.getResources();
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is missing, so the height falls back to 0.
        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }
}

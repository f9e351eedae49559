/*
 * Reads the system status bar height from the given activity's resources.
 */
package org.cocos2dx.javascript.util;

import android.app.Activity;
import android.content.res.Resources;

/**
 * 状态栏工具
 */
public class StatusBarUtil {

    /**
     * 状态栏高度（像素），取不到时为 0
     */
    public static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // A missing resource gives id 0 and so a height of 0.
        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }
}

// 替身（stand-in）：刘海屏适配库的接口与结果类型，供本工程在 JVM/Robolectric 下运行。
package com.smarx.notchlib;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public interface INotchScreen {

    interface NotchScreenCallback {
        void onResult(NotchScreenInfo notchScreenInfo);
    }

    class NotchScreenInfo {
        /**
         * 窗口是否有刘海（显示屏缺口）
         */
        public boolean hasNotch;
        /**
         * 各缺口在窗口中的区域（像素）
         */
        public List<Rect> notchRects = new ArrayList<>();
    }
}

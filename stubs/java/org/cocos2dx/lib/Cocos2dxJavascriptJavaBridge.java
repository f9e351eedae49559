// 替身（stand-in）：Cocos2d-x 引擎的 JS 桥最小实现，供本工程在 JVM/Robolectric 下运行。
// 没有脚本引擎：交给脚本执行的字符串只记录日志并按顺序保存在 evaluated 中。
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {

    private static final String TAG = "Cocos2dxJsBridge";

    /**
     * 依次交给脚本执行的字符串（GL 线程写入，其他线程读取）
     */
    public static final List<String> evaluated = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Runs no script, unlike the engine's native evalString.
     */
    public static void evalString(String value) {
        Log.d(TAG, "evalString: " + value);
        evaluated.add(value);
    }
}

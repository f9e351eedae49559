/*
 * Converts dp and sp to pixels using the display metrics of the given context.
 */
package org.cocos2dx.javascript.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * 尺寸换算工具
 */
public class DimenUtil {

    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dp at density
        // 2.75 gives 27.5 + 0.5, so 28 px.
        return (int) (dp * density + 0.5f);
    }

    public static float sp2px(Context context, int sp) {
        // sp also scales with the user's font size setting, and the result is left unrounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }
}

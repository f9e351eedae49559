/*
 * Handles the "safeArea" command by asking the notch library about the current activity's screen
 * and reporting insets in its callback. Results are set and success is sent only when the screen
 * has a notch. A screen without one produces no reply from this code.
 */
package org.cocos2dx.javascript.jsb.commandin.safearea;

import android.app.Activity;
import android.graphics.Rect;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;
import com.talvavia.network.utils.LogUtil;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.CollectionUtil;
import org.cocos2dx.javascript.util.StatusBarUtil;

public class SafeAreaCommandIn extends BaseCommandIn {

    private static final String TAG = "SafeAreaCommand";

    @Override
    public String getCommandName() {
        return "safeArea";
    }

    @Override
    public void onCommand() {
        final Activity activity = BombApplication.getCurrentActivity();
        // The result arrives in this callback, not before onCommand returns.
        NotchScreenManager.getInstance().getNotchInfo(activity, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                LogUtil.e(TAG,"Is this screen notch? " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    Rect rect = CollectionUtil.first(notchScreenInfo.notchRects);
                    // Earlier results are dropped so only this reply's keys are sent.
                    clear();
                    if (rect != null) {
                        // The top inset is the larger of the first notch's height and the status
                        // bar height: a notch from 0 to 80 with a 96 px status bar gives 96.
                        int topInset = Math.max(rect.bottom - rect.top, StatusBarUtil.getStatusBarHeight(activity));
                        addResult("top", topInset);
                        addResult("bottom", 0);
                    }
                    // Runs even when no notch rect exists, so success may carry no top or bottom
                    // values.
                    success();
                    for (Rect r:notchScreenInfo.notchRects) {
                        LogUtil.e(TAG,"notch screen Rect =  " + r.toShortString());
                    }
                }
            }
        });
    }

}

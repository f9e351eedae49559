/*
 * Runs the gmeEnableMic bridge command by fetching the current activity, the GME context for it
 * and that context's audio controller, then calling EnableMic with the enable field. Each missing
 * piece fails the command and returns before the next step. A zero return code reports success
 * with result and enabled, while any other code or a thrown exception reports failure.
 */
package org.cocos2dx.javascript.jsb.commandin.gme;

import android.app.Activity;

import com.gme.TMG.ITMGAudioCtrl;
import com.gme.TMG.ITMGContext;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.JsbLogUtil;

/**
 * GME 开启/关闭麦克风命令
 */
public class GmeEnableMicCommandIn extends BaseCommandIn {
    /**
     * Read once when onCommand runs; the same value goes to EnableMic and comes back as the
     * enabled result.
     */
    public boolean enable = true; // 默认开启

    @Override
    public String getCommandName() {
        return "gmeEnableMic";
    }

    @Override
    public void onCommand() {
        JsbLogUtil.i("GME", "GmeEnableMicCommandIn called - enable: " + enable);

        Activity activity = BombApplication.getCurrentActivity();
        if (activity == null) {
            JsbLogUtil.e("GME", "GmeEnableMicCommandIn failed - Activity is null");
            fail("Activity is null");
            return;
        }

        try {
            ITMGContext context = ITMGContext.GetInstance(activity);
            if (context == null) {
                JsbLogUtil.e("GME", "GmeEnableMicCommandIn failed - GME not initialized");
                fail("GME not initialized");
                return;
            }

            ITMGAudioCtrl audioCtrl = context.GetAudioCtrl();
            if (audioCtrl == null) {
                JsbLogUtil.e("GME", "GmeEnableMicCommandIn failed - AudioCtrl is null");
                fail("AudioCtrl is null");
                return;
            }

            // 开启或关闭麦克风
            int ret = audioCtrl.EnableMic(enable);
            JsbLogUtil.i("GME", "GmeEnableMicCommandIn - EnableMic returned: " + ret);

            // Only 0 counts as success; a code such as 1004 fails with "EnableMic failed with
            // code: 1004".
            if (ret == 0) {
                JsbLogUtil.i("GME", "GmeEnableMicCommandIn success - enabled: " + enable);
                addResult("result", "success");
                addResult("enabled", enable);
                success();
            } else {
                JsbLogUtil.e("GME", "GmeEnableMicCommandIn failed with code: " + ret);
                fail("EnableMic failed with code: " + ret);
            }
        } catch (Exception e) {
            // Exceptions from the SDK calls are logged and turned into a failure carrying their
            // message rather than escaping onCommand.
            JsbLogUtil.e("GME", "GmeEnableMicCommandIn exception", e);
            fail(e.getMessage());
        }
    }
}

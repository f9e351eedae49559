/*
 * Runs the gmeEnableSpeaker bridge command by walking from the current activity to the GME context
 * and its audio controller, then calling EnableSpeaker with the enable field. A missing activity,
 * context or controller fails the command at that step and returns. A zero return code adds result
 * and enabled and succeeds, while a non-zero code or any exception fails it.
 */
package org.cocos2dx.javascript.jsb.commandin.gme;

import android.app.Activity;

import com.gme.TMG.ITMGAudioCtrl;
import com.gme.TMG.ITMGContext;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.JsbLogUtil;

/**
 * GME 开启/关闭扬声器命令
 */
public class GmeEnableSpeakerCommandIn extends BaseCommandIn {
    /**
     * Sampled when onCommand runs and passed both to EnableSpeaker and back in the enabled result.
     */
    public boolean enable = true; // 默认开启

    @Override
    public String getCommandName() {
        return "gmeEnableSpeaker";
    }

    @Override
    public void onCommand() {
        JsbLogUtil.i("GME", "GmeEnableSpeakerCommandIn called - enable: " + enable);

        Activity activity = BombApplication.getCurrentActivity();
        if (activity == null) {
            JsbLogUtil.e("GME", "GmeEnableSpeakerCommandIn failed - Activity is null");
            fail("Activity is null");
            return;
        }

        try {
            ITMGContext context = ITMGContext.GetInstance(activity);
            if (context == null) {
                JsbLogUtil.e("GME", "GmeEnableSpeakerCommandIn failed - GME not initialized");
                fail("GME not initialized");
                return;
            }

            ITMGAudioCtrl audioCtrl = context.GetAudioCtrl();
            if (audioCtrl == null) {
                JsbLogUtil.e("GME", "GmeEnableSpeakerCommandIn failed - AudioCtrl is null");
                fail("AudioCtrl is null");
                return;
            }

            // 开启或关闭扬声器
            int ret = audioCtrl.EnableSpeaker(enable);
            JsbLogUtil.i("GME", "GmeEnableSpeakerCommandIn - EnableSpeaker returned: " + ret);

            // Only 0 is success; for example a return of 1201 fails with "EnableSpeaker failed
            // with code: 1201".
            if (ret == 0) {
                JsbLogUtil.i("GME", "GmeEnableSpeakerCommandIn success - enabled: " + enable);
                addResult("result", "success");
                addResult("enabled", enable);
                success();
            } else {
                JsbLogUtil.e("GME", "GmeEnableSpeakerCommandIn failed with code: " + ret);
                fail("EnableSpeaker failed with code: " + ret);
            }
        } catch (Exception e) {
            // Logged first, then failed with the exception's message so the command is still
            // completed instead of the exception leaving onCommand.
            JsbLogUtil.e("GME", "GmeEnableSpeakerCommandIn exception", e);
            fail(e.getMessage());
        }
    }
}

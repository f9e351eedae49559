/*
 * Reports whether the current activity already holds the audio-recording permission, putting a
 * record flag and a camera flag into the base command's result and then calling success; a missing
 * activity or any exception thrown during the check ends the command with fail instead.
 */
package org.cocos2dx.javascript.jsb.commandin.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.JsbLogUtil;

/**
 * JSB 命令 - 检查权限（仅检查，不触发系统授权弹窗）
 */
public class CheckPermissionCommandIn extends BaseCommandIn {

    @Override
    public String getCommandName() {
        return "checkPermission";
    }

    @Override
    public void onCommand() {
        Activity activity = BombApplication.getCurrentActivity();
        if (activity == null) {
            // Without an activity there is no context to query, so the command fails before any
            // result is added.
            fail("Activity is null");
            return;
        }

        try {
            boolean recordGranted = ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            JsbLogUtil.d("CheckPermission", "RECORD_AUDIO: " + recordGranted);
            addResult("record", recordGranted);
            // camera 权限不检查，固定为 true
            addResult("camera", true);
            success();
        } catch (Exception e) {
            JsbLogUtil.e(e);
            fail(e.getMessage());
        }
    }
}

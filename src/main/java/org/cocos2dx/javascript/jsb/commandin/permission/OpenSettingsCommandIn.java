/*
 * Answers the JS openSettings command by opening the system app-details screen for this app,
 * replying success once the screen starts, or failure when there is no current activity or
 * starting it throws.
 */
package org.cocos2dx.javascript.jsb.commandin.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.JsbLogUtil;

/**
 * JSB 命令 - 打开本应用的系统设置页（用户拒绝权限后去设置里手动开启）
 */
public class OpenSettingsCommandIn extends BaseCommandIn {

    @Override
    public String getCommandName() {
        return "openSettings";
    }

    @Override
    public void onCommand() {
        Activity activity = BombApplication.getCurrentActivity();
        if (activity == null) {
            fail("Activity is null");
            return;
        }

        try {
            // 打开页面后立即回复成功，不等用户从设置页返回
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package-scheme Uri carries this app's package name, which tells the details
            // screen which app to show.
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
            JsbLogUtil.d("OpenSettings", "Opened app settings");
            success();
        } catch (Exception e) {
            JsbLogUtil.e(e);
            // Any exception, such as no installed screen handling the intent, goes back to JS as
            // its message.
            fail(e.getMessage());
        }
    }
}

/*
 * Maps a front-end permission name to an Android permission and, when that permission is not yet
 * held, asks the system for it. The command then stays open until the activity passes the outcome
 * to the static onPermissionResult. One pending request is tracked in the static currentRequest
 * field, which both onCommand and the callback read and write, so the command only completes once
 * the activity forwards the result with the matching request code. A permission that is already
 * granted is answered at once with granted true.
 */
package org.cocos2dx.javascript.jsb.commandin.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.JsbLogUtil;

/**
 * JSB 命令 - 请求权限（触发系统授权弹窗）
 */
public class RequestPermissionCommandIn extends BaseCommandIn {

    /**
     * The callback ignores results with any other request code, so this value must match the one
     * passed to requestPermissions below.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1001;

    // 全局引用，用于接收权限回调
    private static RequestPermissionCommandIn currentRequest = null;

    public String permission;

    // 将前端权限名称映射到 Android 权限
    private static final Map<String, String> PERMISSION_MAP = new HashMap<>();
    static {
        PERMISSION_MAP.put("record", Manifest.permission.RECORD_AUDIO);
        PERMISSION_MAP.put("camera", Manifest.permission.CAMERA);
    }

    @Override
    public String getCommandName() {
        return "requestPermission";
    }

    @Override
    public void onCommand() {
        Activity activity = BombApplication.getCurrentActivity();
        if (activity == null) {
            fail("Activity is null");
            return;
        }

        // Only "record" and "camera" are mapped; any other name, or a null name, finds no entry
        // and fails here.
        String androidPermission = PERMISSION_MAP.get(permission);
        if (androidPermission == null) {
            fail("Unknown permission: " + permission);
            return;
        }
        
        try {
            // 先检查是否已授权
            boolean granted = ContextCompat.checkSelfPermission(
                    activity, androidPermission) == PackageManager.PERMISSION_GRANTED;

            if (granted) {
                JsbLogUtil.d("RequestPermission", permission + " already granted");
                addResult("granted", true);
                success();
                return;
            }

            // 保存当前请求；被替换的请求不再有结果，答未授权
            if (currentRequest != null) {
                currentRequest.addResult("granted", false);
                currentRequest.fail("Permission request replaced");
            }
            currentRequest = this;

            JsbLogUtil.d("RequestPermission", "Requesting " + permission);
            ActivityCompat.requestPermissions(activity, 
                    new String[]{androidPermission}, REQUEST_CODE_PERMISSIONS);
        } catch (Exception e) {
            JsbLogUtil.e(e);
            fail(e.getMessage());
        }
    }

    /**
     * 权限结果回调，将结果返回给当前请求
     */
    public static void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSIONS) {
            return;
        }

        // A callback with the matching code but no pending command, such as a repeat after the
        // reference was cleared, is only logged.
        if (currentRequest == null) {
            JsbLogUtil.w("RequestPermission", "No current request");
            return;
        }

        // An empty grantResults array counts as denied; only the first entry is read because
        // onCommand always asks for exactly one permission.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        JsbLogUtil.d("RequestPermission", "Permission result: " + granted);

        currentRequest.addResult("granted", granted);
        if (granted) {
            currentRequest.success();
        } else {
            currentRequest.fail("Permission denied");
        }
        
        // Clearing the reference makes a repeated callback a no-op. Only one request is pending at
        // a time, and a newer request replaces it after failing it.
        currentRequest = null;
    }
}

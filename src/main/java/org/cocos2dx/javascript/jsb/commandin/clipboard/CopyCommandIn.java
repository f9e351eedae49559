/*
 * Copies the text field to the system clipboard as plain text under the label field, shows a
 * toast, and returns the copied text in the result. A missing activity, empty text, missing
 * clipboard service or any thrown exception ends in fail with a message instead.
 */
package org.cocos2dx.javascript.jsb.commandin.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.JsbLogUtil;
import org.cocos2dx.javascript.util.ToastUtil;

/**
 * 复制文本到剪贴板命令输入类
 */
public class CopyCommandIn extends BaseCommandIn {

    public String text;
    /**
     * Used as the ClipData label and stays "text" unless the caller overrides it.
     */
    public String label = "text"; // 默认标签

    @Override
    public String getCommandName() {
        return "copyText";
    }

    @Override
    public void onCommand() {
        JsbLogUtil.d("CopyCommandIn", "onCommand - text: " + text);

        // Get current activity
        Activity activity = BombApplication.getCurrentActivity();
        // The activity check runs before the text check, so with no activity even empty text
        // reports the activity error.
        if (activity == null) {
            fail("无法获取当前Activity");
            return;
        }

        // 验证输入
        if (text == null || text.isEmpty()) {
            fail("复制内容不能为空");
            return;
        }

        try {
            // 获取剪贴板管理器
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                fail("无法获取剪贴板服务");
                return;
            }

            // 创建剪贴板数据并设置到剪贴板
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);

            JsbLogUtil.d("CopyCommandIn", "复制成功: " + text);

            // 显示Toast提示
            ToastUtil.show("复制成功");

            // On success the result carries success=true and echoes the same text that was put on
            // the clipboard.
            clear();
            addResult("success", true);
            addResult("text", text);
            success();
        } catch (Exception e) {
            JsbLogUtil.e("CopyCommandIn", "复制失败: " + e.getMessage());
            fail("复制失败: " + e.getMessage());
        }
    }
}

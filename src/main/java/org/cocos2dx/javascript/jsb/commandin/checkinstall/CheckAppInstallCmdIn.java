/*
 * Answers the isAppInstalled command with one flag per requested app type, in the same order as
 * the types array. Type 1 and type 2 each map to a fixed package name, which is checked on the
 * current activity. A null array makes the command fail.
 */
package org.cocos2dx.javascript.jsb.commandin.checkinstall;

import android.app.Activity;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.PkgUtil;
import org.cocos2dx.javascript.util.StringUtil;

public class CheckAppInstallCmdIn extends BaseCommandIn {
    /**
     * 1 微信 2 QQ
     */
    public int[] types;

    /**
     * 检查是否安装对应app
     */
    @Override
    public String getCommandName() {
        return "isAppInstalled";
    }

    @Override
    public void onCommand() {
        if (this.types == null) {
            fail("无效app");
            return;
        }

        Activity activity = BombApplication.getCurrentActivity();

        String pkgName;
        // Each entry is 1 if the package is found and 0 otherwise. A type with no mapped package,
        // such as 3, also gives 0, so the array always matches the input's length.
        int[] isInstalledArr = new int[this.types.length];

        for (int i = 0; i < this.types.length; i++) {
            int type = this.types[i];

            pkgName = "";
            if (type == 1) {
                pkgName = "com.tencent.mm";
            } else if (type == 2) {
                pkgName = "com.tencent.mobileqq";
            }

            if (StringUtil.isEmpty(pkgName)) {
                isInstalledArr[i] = 0;
            } else {
                isInstalledArr[i] = PkgUtil.checkApkExist(activity, pkgName) ? 1 : 0;
            }
        }

        addResult("isInstalled", isInstalledArr);
        success();
    }
}

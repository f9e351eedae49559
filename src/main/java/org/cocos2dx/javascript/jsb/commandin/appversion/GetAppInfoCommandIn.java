/*
 * Answers the getAppInfo command with the app's version name, a build type, the host type and the
 * channel, then reports success. The build type is "debug" only when the configured host is the
 * debug host and "release" for any other host.
 */
package org.cocos2dx.javascript.jsb.commandin.appversion;

import com.talvavia.network.base.INetWorkConfig;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.GlobalConfig;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.PkgUtil;

public class GetAppInfoCommandIn extends BaseCommandIn {

    /**
     * 获取app信息
     */
    @Override
    public String getCommandName() {
        return "getAppInfo";
    }

    @Override
    public void onCommand() {
        addResult("appVersionName", PkgUtil.getAppVersionName(BombApplication.getCurrentActivity()));
        addResult("buildType", GlobalConfig.host == INetWorkConfig.Host.DEBUG ? "debug" : "release");
        addResult("hostType", GlobalConfig.getHostType());
        addResult("channel", PkgUtil.getChannel(BombApplication.app));
        success();
    }
}

/*
 * Handles the "launchMiniProgram" command by passing its public fields to WxSNS.launchMiniGame,
 * which reports back through launchSuccess or launchFailure. envVersion stays "release" unless the
 * caller sets it.
 */
package org.cocos2dx.javascript.jsb.commandin.minigame;

import org.cocos2dx.javascript.jsb.commandin.login.wx.WxSNS;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;

public class LaunchMiniGameCommandIn extends BaseCommandIn {

    @Override
    public String getCommandName() {
        return "launchMiniProgram";
    }

    public String appId;
    public String path;

    public String envVersion = "release";

    @Override
    public void onCommand() {
        WxSNS.getInstance().launchMiniGame(this, appId, path, envVersion);
    }

    public void launchSuccess() {
        success();
    }

    public void launchFailure(String msg) {
        fail(msg);

    }
}

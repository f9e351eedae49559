/*
 * Handles the "hostTypeChange" command by passing its hostType field unchanged to
 * GlobalConfig.setHostType and reporting success, with no check of the value.
 */
package org.cocos2dx.javascript.jsb.commandin.hostchange;

import org.cocos2dx.javascript.GlobalConfig;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;

public class HostChangeCommandIn extends BaseCommandIn {
    public String hostType;

    @Override
    public String getCommandName() {
        return "hostTypeChange";
    }

    @Override
    public void onCommand() {
        GlobalConfig.setHostType(hostType);
        success();
    }
}

/*
 * Answers "networkStatus" with status 2 for Wi-Fi, 1 for mobile data and 0 for neither. Wi-Fi is
 * checked first, so a device connected to both reports 2.
 */
package org.cocos2dx.javascript.jsb.commandin.netstatus;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.NetworkUtil;

public class NetStatusCommandIn extends BaseCommandIn {
    @Override
    public String getCommandName() {
        return "networkStatus";
    }

    @Override
    public void onCommand() {

        int type = 0;

        if (NetworkUtil.isWifiConnected(BombApplication.getCurrentActivity())) {
            type = 2;
        } else if (NetworkUtil.isMobileConnected(BombApplication.getCurrentActivity())) {
            type = 1;
        }
        addResult("status", type);
        success();
    }
}

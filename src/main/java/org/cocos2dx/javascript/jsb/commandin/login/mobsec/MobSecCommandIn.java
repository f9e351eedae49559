/*
 * Handles "getMobSecToken" by requesting a token from MobSecUtil; when the callback fires, it adds
 * the token to the result under "mobSecToken" and reports success, so the command completes only
 * through that callback.
 */
package org.cocos2dx.javascript.jsb.commandin.login.mobsec;

import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.mob.MobSecUtil;

public class MobSecCommandIn extends BaseCommandIn {

    @Override
    public String getCommandName() {
        return "getMobSecToken";
    }

    @Override
    public void onCommand() {
        MobSecUtil.getToken(
            new MobSecUtil.GetMobSecTokenCallBack() {
                @Override
                public void getTokenComplete(String token) {
                    addResult("mobSecToken", token);
                    success();
                }
            }
        );
    }
}

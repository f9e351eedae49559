/*
 * Outgoing network-change notice; the caller sets status after construction, then buildMsg sends
 * this object as the payload.
 */
package org.cocos2dx.javascript.jsb.commandout.netchange;

import org.cocos2dx.javascript.jsb.core.BaseCommandOut;
import org.cocos2dx.javascript.jsb.core.CmdMethodConst_Out;
import org.cocos2dx.javascript.jsb.core.in.JSMessage;

public class NetChangeCommandOut extends BaseCommandOut {

    /**
     * Defaults to 0 until it is assigned.
     */
    public int status;

    public NetChangeCommandOut() {
    }

    @Override
    public String getCommandName() {
        return CmdMethodConst_Out.NetworkStatusChanged;
    }

    @Override
    public String getCallback() {
        // A fixed callback name, shared by every network-change message.
        return "callbackNetChange";
    }

    public JSMessage buildMsg() {
        return new JSMessage(getCommandName(), this, getCallback());
    }
}

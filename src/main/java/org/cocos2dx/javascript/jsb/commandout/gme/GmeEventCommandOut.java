/*
 * Outgoing GME event carrying a code, a data string and its creation time; buildMsg wraps the
 * object itself as the payload of a JSMessage, together with the command name and a callback
 * derived from that time.
 */
package org.cocos2dx.javascript.jsb.commandout.gme;

import org.cocos2dx.javascript.jsb.core.BaseCommandOut;
import org.cocos2dx.javascript.jsb.core.CmdMethodConst_Out;
import org.cocos2dx.javascript.jsb.core.in.JSMessage;

/**
 * GME事件输出命令
 * 用于Android原生向JS端发送GME相关事件
 */
public class GmeEventCommandOut extends BaseCommandOut {
    
    /**
     * 事件码
     */
    public String code;
    
    /**
     * 事件数据
     */
    public String data;
    
    /**
     * 时间戳
     */
    public long timestamp;
    
    public GmeEventCommandOut(String code, String data) {
        this.code = code;
        this.data = data;
        this.timestamp = System.currentTimeMillis();
    }
    
    @Override
    public String getCommandName() {
        return CmdMethodConst_Out.GmeEvent;
    }
    
    @Override
    public String getCallback() {
        // Derived from the millisecond timestamp, so two events built in the same millisecond
        // share a callback name.
        return "gmeEventCallback_" + timestamp;
    }
    
    /**
     * 构建JSMessage消息
     * @return JSMessage对象
     */
    public JSMessage buildMsg() {
        return new JSMessage(getCommandName(), this, getCallback());
    }
}

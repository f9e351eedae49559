/*
 * Carries one call across the native–JS bridge: the method to run, its BaseCommandOut parameters
 * and the callback type, all set at once by the constructor.
 */
package org.cocos2dx.javascript.jsb.core.in;

import org.cocos2dx.javascript.jsb.core.BaseCommandOut;

public class JSMessage {
    // 指令
    public String methodName;
    // 参数
    public BaseCommandOut params;
    // 回调类型
    public String callback;

    public JSMessage(String methodName, BaseCommandOut params, String callback) {
        this.methodName = methodName;
        this.params = params;
        this.callback = callback;
    }
}

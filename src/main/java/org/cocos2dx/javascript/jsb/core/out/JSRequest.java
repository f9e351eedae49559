package org.cocos2dx.javascript.jsb.core.out;

import org.cocos2dx.javascript.jsb.core.in.JSMessage;

/**
 * 原生主动调用JS请求类
 */
public class JSRequest {
    // 请求信息
    public JSMessage jsMessage;
    // JS回调
    public JSRequestCallback callback;
}

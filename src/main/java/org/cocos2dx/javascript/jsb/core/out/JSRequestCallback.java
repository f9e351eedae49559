package org.cocos2dx.javascript.jsb.core.out;

import org.json.JSONObject;

/**
 * 原生主动调用JS回调
 */
public interface JSRequestCallback {
    /**
     * 主动请求的回调接口
     *
     * @param data
     */
    void onCallback(JSONObject data);
}

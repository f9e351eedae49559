/*
 * Builds the reply sent back to JS for one incoming call: callers chain setCallback and addParam,
 * then finish with success or fail, which set the status code and push the JSON from build to
 * JavascriptMessageHandler.sendResponse2JS.
 */
package org.cocos2dx.javascript.jsb.core.in;

import java.util.HashMap;

import org.cocos2dx.javascript.jsb.JavascriptMessageHandler;
import org.cocos2dx.javascript.util.GsonUtil;

public class JSResponse {
    public static final int SUCCESS = 200;
    public static final int FAIL = 100;
    // 回调类型
    private String callback;
    // 错误信息
    private String message;
    // 状态码
    private int code = SUCCESS;
    // 参数
    private HashMap<String, Object> params = new HashMap<>();

    public JSResponse setCallback(String callback) {
        this.callback = callback;
        return this;
    }

    /**
     * 添加参数
     *
     * @param key
     * @param value
     * @return
     */
    public JSResponse addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * 返回错误信息
     *
     * @param message
     */
    public void fail(String message) {
        this.code = FAIL;
        this.message = message;
        JavascriptMessageHandler.sendResponse2JS(build());
    }

    /**
     * 反馈成功信息
     */
    public void success() {
        // Resets code to SUCCESS so that a response first failed and then reused still reports
        // success; message keeps whatever fail set.
        this.code = SUCCESS;
        JavascriptMessageHandler.sendResponse2JS(build());
    }

    /**
     * Empties only params; callback, message and code stay as they were.
     */
    public void clear() {
        params.clear();
    }

    public String build() {
        return GsonUtil.toJsonString(this);
    }

}

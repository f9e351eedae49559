/*
 * Carries messages both ways between the game's JavaScript and native code. JS requests are parsed
 * in onRequest, turned into a command object by CmdMap and run on the main thread; commands answer
 * through sendResponse2JS. Native requests go out through sendRequest2JS, which parks the
 * request's callback in pendingCallbacks under the message's callback key, and onResponse takes it
 * out and runs it on the main thread. All outgoing script passes through evalScript, which prefers
 * the game activity's GL thread.
 */
package org.cocos2dx.javascript.jsb;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.jsb.core.CmdMap;
import org.cocos2dx.javascript.jsb.core.in.JSResponse;
import org.cocos2dx.javascript.jsb.core.out.JSRequest;
import org.cocos2dx.javascript.jsb.core.out.JSRequestCallback;
import org.cocos2dx.javascript.util.GsonUtil;
import org.cocos2dx.javascript.util.JsbLogUtil;
import org.cocos2dx.javascript.util.ThreadUtil;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS 与原生的消息通道。
 * JS 调原生：onRequest({"methodName","callback","params"})，结果经 sendResponse2JS 回到 JS；
 * 原生调 JS：sendRequest2JS(JSRequest)，JS 的回复经 onResponse 交给请求的回调。
 */
public class JavascriptMessageHandler {

    private static final String TAG = "JavascriptMessageHandler";

    /**
     * JS 侧接收原生回复的入口，参数为 JSON 字符串字面量
     */
    private static final String JS_ON_RESPONSE = "AndroidJsbBridge.onNativeResponse(%s)";

    /**
     * JS 侧接收原生请求的入口，参数为 JSON 字符串字面量
     */
    private static final String JS_ON_REQUEST = "AndroidJsbBridge.onNativeRequest(%s)";

    /**
     * 等待 JS 回复的原生请求，按消息的 callback 保存，回复一次后移除
     */
    private static final Map<String, JSRequestCallback> pendingCallbacks =
            Collections.synchronizedMap(new HashMap<String, JSRequestCallback>());

    /**
     * JS 调用原生
     */
    public static void onRequest(String json) {
        JsbLogUtil.d(TAG, "onRequest: " + json);
        final String methodName;
        final String callback;
        final JSONObject params;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // optString with a null fallback yields null when the key is absent, so a missing
            // methodName reaches CmdMap.convert as null and a missing callback leaves the reply
            // with none.
            methodName = jsonObject.optString("methodName", null);
            callback = jsonObject.optString("callback", null);
            // 没有 params 时按空参数构建命令
            JSONObject tempParams = jsonObject.optJSONObject("params");
            params = tempParams != null ? tempParams : new JSONObject();
        } catch (JSONException e) {
            JsbLogUtil.e(TAG, "请求格式错误: " + json, e);
            // This reply carries no callback because parsing failed before one could be read.
            new JSResponse().fail("请求格式错误");
            return;
        }

        // Conversion runs on the calling thread; only the command's own steps move to the main
        // thread.
        final BaseCommandIn command = CmdMap.convert(methodName, params);
        if (command == null) {
            // 未注册的方法，或参数与命令字段类型不符
            JsbLogUtil.e(TAG, "未注册的方法或参数错误: " + methodName);
            new JSResponse().setCallback(callback).fail("未注册的方法或参数错误: " + methodName);
            return;
        }

        // The callback is attached inside the runnable, just before beforeOnCommand, so the
        // command knows where to reply before any of its own code runs; when already on the main
        // thread all three steps finish before onRequest returns.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                command.setCallback(callback);
                command.beforeOnCommand();
                command.onCommand();
            }
        });
    }

    /**
     * 原生回复 JS（JSResponse 的 JSON）
     */
    public static void sendResponse2JS(String json) {
        JsbLogUtil.d(TAG, "sendResponse2JS: " + json);
        // quote turns the JSON into a JavaScript string literal with its quotes escaped, so JS
        // receives a string rather than an object: {"a":1} is passed as "{\"a\":1}".
        evalScript(String.format(JS_ON_RESPONSE, JSONObject.quote(json)));
    }

    /**
     * 原生主动请求 JS，JS 的回复经 onResponse 交给 request.callback
     */
    public static void sendRequest2JS(JSRequest request) {
        String json = GsonUtil.toJsonString(request.jsMessage);
        JsbLogUtil.d(TAG, "sendRequest2JS: " + json);
        // The callback is stored before the script is sent, so it is already waiting when the
        // reply comes; if either callback is null nothing is stored and onResponse drops any
        // reply. A later request with the same key replaces the earlier callback.
        if (request.callback != null && request.jsMessage.callback != null) {
            pendingCallbacks.put(request.jsMessage.callback, request.callback);
        }
        evalScript(String.format(JS_ON_REQUEST, JSONObject.quote(json)));
    }

    /**
     * JS 回复原生的主动请求：{"methodName","callback","params"}
     */
    public static void onResponse(String json) {
        JsbLogUtil.d(TAG, "onResponse: " + json);
        final JSONObject params;
        final JSRequestCallback requestCallback;
        try {
            JSONObject jsonObject = new JSONObject(json);
            String callback = jsonObject.optString("callback", null);
            // remove both looks up and drops the entry, so each callback runs at most once; a
            // repeated or unknown reply finds nothing and is only logged.
            requestCallback = callback == null ? null : pendingCallbacks.remove(callback);
            if (requestCallback == null) {
                JsbLogUtil.w(TAG, "没有等待该回复的请求, callback = " + callback);
                return;
            }
            // optJSONObject gives null when the reply has no params object, and the callback
            // receives that null.
            params = jsonObject.optJSONObject("params");
        } catch (JSONException e) {
            JsbLogUtil.e(TAG, "回复格式错误: " + json, e);
            return;
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                requestCallback.onCallback(params);
            }
        });
    }

    /**
     * 在存活的游戏界面的 GL 线程执行脚本（无论哪个界面在前），没有游戏界面时直接执行
     */
    private static void evalScript(final String script) {
        // With a game activity the script runs later on its GL thread; without one it is evaluated
        // at once on the calling thread.
        Cocos2dxActivity activity = BombApplication.getGameActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString(script);
                }
            });
        } else {
            Cocos2dxJavascriptJavaBridge.evalString(script);
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once inside the caller; from any other thread it
        // is queued and runs later.
        if (ThreadUtil.isMainThread()) {
            runnable.run();
        } else {
            ThreadUtil.post(runnable);
        }
    }
}

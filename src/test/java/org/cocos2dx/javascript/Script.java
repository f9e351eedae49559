/*
 * Stands in for the game script in tests. Requests go in through
 * JavascriptMessageHandler.onRequest, and idle advances Robolectric's main Looper while sleeping
 * so background threads can finish. responses and requests read back the JS strings collected in
 * the shared Cocos2dxJavascriptJavaBridge.evaluated list, keeping those that start with one of two
 * call prefixes. clear empties that list, so a test sees only its own traffic.
 */
package org.cocos2dx.javascript;

import android.os.Looper;

import org.cocos2dx.javascript.jsb.JavascriptMessageHandler;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * 测试里扮演游戏脚本：发请求、推进 Looper、读取到达脚本的回复。
 */
public final class Script {
    private static final String RESPONSE = "AndroidJsbBridge.onNativeResponse(";
    private static final String REQUEST = "AndroidJsbBridge.onNativeRequest(";

    private Script() {
    }

    /** 像脚本那样发一条请求，再推进 Looper */
    public static void request(String methodName, String params) {
        // methodName is inserted verbatim, so it must not need JSON escaping, and params must
        // already be JSON text; the callback is always "cb".
        JavascriptMessageHandler.onRequest("{\"methodName\":\"" + methodName + "\",\"callback\":\"cb\",\"params\":" + params + "}");
        idle(1000);
    }

    /** 推进主线程 Looper，同时留时间给 IO 线程 */
    public static void idle(long millis) {
        // The bound is inclusive, so the loop runs millis/100 + 1 steps: idle(1000) advances 1100
        // ms of Looper time and sleeps about 220 ms in real time, while idle(0) still runs one
        // step.
        for (long t = 0; t <= millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** 到达脚本的全部回复（JSResponse） */
    public static List<JSONObject> responses() {
        return parse(RESPONSE);
    }

    /** 原生发给脚本的全部请求（JSMessage） */
    public static List<JSONObject> requests() {
        return parse(REQUEST);
    }

    /** 最后一条回复，没有时为 null */
    public static JSONObject lastResponse() {
        List<JSONObject> list = responses();
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public static void clear() {
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
    }

    private static List<JSONObject> parse(String prefix) {
        List<JSONObject> list = new ArrayList<>();
        try {
            // Iterates a snapshot, so strings added while the loop runs do not disturb it.
            for (String js : new ArrayList<>(Cocos2dxJavascriptJavaBridge.evaluated)) {
                if (js.startsWith(prefix)) {
                    // Cuts off the prefix and the closing parenthesis, which leaves a quoted JS
                    // string. Wrapping it in [] lets JSONArray undo the escapes, and the unquoted
                    // text is then parsed as the message object; any failure becomes an
                    // AssertionError.
                    String literal = js.substring(prefix.length(), js.length() - 1);
                    list.add(new JSONObject(new JSONArray("[" + literal + "]").getString(0)));
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return list;
    }
}

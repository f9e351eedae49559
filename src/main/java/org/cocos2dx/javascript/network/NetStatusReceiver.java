/*
 * Broadcast receiver that reports each connectivity change to JS: it classifies the network, wraps
 * the status in a NetChangeCommandOut message, and sends it through
 * JavascriptMessageHandler.sendRequest2JS with a callback that logs and toasts the reply from JS.
 */
package org.cocos2dx.javascript.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvavia.network.utils.LogUtil;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.JavascriptMessageHandler;
import org.cocos2dx.javascript.jsb.commandout.netchange.NetChangeCommandOut;
import org.cocos2dx.javascript.jsb.core.out.JSRequest;
import org.cocos2dx.javascript.jsb.core.out.JSRequestCallback;
import org.cocos2dx.javascript.util.NetworkUtil;
import org.cocos2dx.javascript.util.ToastUtil;
import org.json.JSONObject;

/**
 * 全局网络状态监听
 *
 */

public class NetStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        int status = 0;// 当前网络错误或者不存在
        // Wi-Fi is tested first, so with both Wi-Fi and mobile connected the status is 2;
        // connectivity is checked on the current activity, not on the Context passed in.
        if (NetworkUtil.isWifiConnected(BombApplication.getCurrentActivity())) {
            status = 2; // Wifi链接
        } else if (NetworkUtil.isMobileConnected(BombApplication.getCurrentActivity())) {
            status = 1; // 4G等移动网络链接
        }
        NetChangeCommandOut commandOut = new NetChangeCommandOut();
        commandOut.status = status;
        JSRequest request = new JSRequest();
        request.jsMessage = commandOut.buildMsg();
        // The reply from JS is only logged and shown as a toast; nothing else acts on it.
        request.callback = new JSRequestCallback() {
            @Override
            public void onCallback(JSONObject data) {
                LogUtil.e("sendMessage", "主动调用JS后，js返回内容 = " + data);
                ToastUtil.show("主动调用JS后，js返回内容 = " + data);
            }
        };
        JavascriptMessageHandler.sendRequest2JS(request);
    }
}

/*
 * Sends a GME event to JS: it builds the event message, wraps it in a request and hands it to
 * JavascriptMessageHandler.
 */
package org.cocos2dx.javascript.jsb.commandout.gme;

import org.cocos2dx.javascript.jsb.JavascriptMessageHandler;
import org.cocos2dx.javascript.jsb.core.out.JSRequest;
import org.cocos2dx.javascript.util.JsbLogUtil;

public class GmeEventSender {
    
    public static void sendGmeEvent(String code, String data) {
        try {
            GmeEventCommandOut event = new GmeEventCommandOut(code, data);
            
            JSRequest request = new JSRequest();
            request.jsMessage = event.buildMsg();
            // No native callback is set for this request.
            request.callback = null;
            
            // 发送到JS端
            JavascriptMessageHandler.sendRequest2JS(request);
            
        } catch (Exception e) {
            // Any exception, including one thrown while sending, is logged and swallowed, so
            // callers see no exception.
            JsbLogUtil.e("GME", "Failed to send GME event", e);
        }
    }
}

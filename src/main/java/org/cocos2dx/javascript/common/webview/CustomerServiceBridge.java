/*
 * Exposes methods to a customer-service WebView page; each call arrives off the UI thread and is
 * moved onto it with webView.post. Arguments are a JSON string whose optional callback names a
 * page function that receives the result. Some calls are answered here, and others become
 * JSRequest messages to the Cocos side through JavascriptMessageHandler. isActive gates every
 * reply, and documentId lets asynchronous replies detect that a new page has started.
 */
package org.cocos2dx.javascript.common.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.util.Consumer;

import java.lang.ref.WeakReference;

import org.cocos2dx.javascript.jsb.JavascriptMessageHandler;
import org.cocos2dx.javascript.jsb.commandout.customerservice.CustomerServiceEventTrackCommandOut;
import org.cocos2dx.javascript.jsb.commandout.customerservice.CustomerServiceGetSystemInfoCommandOut;
import org.cocos2dx.javascript.jsb.commandout.customerservice.CustomerServiceGetUserInfoCommandOut;
import org.cocos2dx.javascript.jsb.commandout.customerservice.CustomerServiceRedirectToCommandOut;
import org.cocos2dx.javascript.jsb.commandout.customerservice.CustomerServiceUploadMediaCommandOut;
import org.cocos2dx.javascript.jsb.core.BaseCommandOut;
import org.cocos2dx.javascript.jsb.core.in.JSMessage;
import org.cocos2dx.javascript.jsb.core.out.JSRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceBridge {
    public static final String INTERFACE_NAME = "__JSInterface";

    private final WebView webView;
    private final Runnable closePage;
    /**
     * Parsed once; its scheme, host and port form the only origin isActive accepts.
     */
    private final Uri configuredUrl;
    private final Consumer<Boolean> resizeKeyboard;
    /**
     * Non-null while a media choice or upload is running; only one runs at a time, and a second
     * request gets code 409.
     */
    private CustomerServiceMediaChooser mediaChooser;
    /**
     * Incremented on each page start; asynchronous work captures it and drops its result if it has
     * changed.
     */
    private int documentId;
    /**
     * Set by release and never cleared, after which isActive always returns false.
     */
    private boolean released;

    public CustomerServiceBridge(WebView webView, String customerServiceUrl, Runnable closePage, Consumer<Boolean> resizeKeyboard) {
        this.webView = webView;
        this.configuredUrl = Uri.parse(customerServiceUrl);
        this.closePage = closePage;
        this.resizeKeyboard = resizeKeyboard;
    }

    /**
     * Unlike the other calls, this one also requires the configured URL to be https and skips the
     * early argument check; requestFromCocos still parses the arguments and checks isActive.
     */
    @JavascriptInterface
    public void getUserInfo(String jsonString) {
        webView.post(() -> {
            if (!"https".equalsIgnoreCase(configuredUrl.getScheme())) {
                return;
            }
            requestFromCocos(jsonString, new CustomerServiceGetUserInfoCommandOut());
        });
    }

    @JavascriptInterface
    public void getSystemInfo(String jsonString) {
        webView.post(() -> {
            if (arguments(jsonString) == null || !isActive()) {
                return;
            }
            requestFromCocos(jsonString, new CustomerServiceGetSystemInfoCommandOut(webView));
        });
    }

    /**
     * The listener captures the document id and URL at request time, so results from a chooser
     * started on an earlier page are refused.
     */
    @JavascriptInterface
    public void chooseMedia(String jsonString) {
        webView.post(() -> {
            JSONObject args = arguments(jsonString);
            if (args == null || !isActive()) {
                return;
            }
            if (mediaChooser != null) {
                reply(args,
                        CustomerServiceMediaChooser.result(409, "正在选择或上传媒体", new JSONObject()),
                        null);
                return;
            }
            int requestDocument = documentId;
            String requestUrl = webView.getUrl();
            try {
                // If constructing or starting the chooser throws IllegalArgumentException, the
                // slot is cleared and the page gets code 400.
                mediaChooser = new CustomerServiceMediaChooser((Activity) webView.getContext(), args, new CustomerServiceMediaChooser.Listener() {
                    @Override
                    public boolean isActive() {
                        return CustomerServiceBridge.this.isActive() &&
                                requestDocument == documentId &&
                                TextUtils.equals(requestUrl, webView.getUrl());
                    }

                    @Override
                    public void upload(String path, Consumer<JSONObject> callback) {
                        CustomerServiceUploadMediaCommandOut command = new CustomerServiceUploadMediaCommandOut(path);
                        JSRequest request = new JSRequest();
                        request.jsMessage = new JSMessage(command.getCommandName(), command, command.getCallback());
                        request.callback = callback::accept;
                        // Uploads go to the Cocos side as a JSRequest, and its result is passed
                        // straight to the chooser's callback.
                        JavascriptMessageHandler.sendRequest2JS(request);
                    }

                    @Override
                    public void finish(JSONObject result) {
                        mediaChooser = null;
                        reply(args, result, null);
                    }
                });
                mediaChooser.start();
            } catch (IllegalArgumentException e) {
                mediaChooser = null;
                reply(args,
                        CustomerServiceMediaChooser.result(400, "媒体选择参数无效", new JSONObject()),
                        null);
            }
        });
    }

    /**
     * Routes an activity result to the running chooser; false means no chooser is running or it
     * did not handle the code.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mediaChooser != null && mediaChooser.onActivityResult(requestCode, resultCode, data);
    }

    boolean onRequestPermissionsResult(int requestCode) {
        return mediaChooser != null && mediaChooser.onRequestPermissionsResult(requestCode);
    }

    /**
     * This call never performs the action. A missing or numeric hide, such as {"hide":1}, gets
     * 501, while {"hide":"yes"} gets 400.
     */
    @JavascriptInterface
    public void hideNavagationBar(String jsonString) {
        webView.post(() -> {
            JSONObject args = arguments(jsonString);
            if (args == null || !isActive()) {
                return;
            }
            boolean hideValid = !args.has("hide") || args.opt("hide") instanceof Number;
            try {
                reply(args, new JSONObject()
                        .put("code", hideValid ? 501 : 400)
                        .put("msg", hideValid ? "当前容器不支持控制导航栏" : "hide 必须为数字")
                        .put("data", new JSONObject()), null);
            } catch (JSONException ignored) {
            }
        });
    }

    @JavascriptInterface
    public void setKeyboardResize(String jsonString) {
        webView.post(() -> {
            JSONObject args = arguments(jsonString);
            if (args == null || !isActive()) {
                return;
            }
            // Only a JSON boolean counts. The string "true" or the number 1 gets 400 and leaves
            // the keyboard mode unchanged.
            Object enabledValue = args.opt("enabled");
            boolean valid = enabledValue instanceof Boolean;
            if (valid) {
                resizeKeyboard.accept((Boolean) enabledValue);
            }
            try {
                reply(args, new JSONObject()
                        .put("code", valid ? 0 : 400)
                        .put("msg", valid ? "ok" : "enabled 必须为布尔值")
                        .put("data", new JSONObject()), null);
            } catch (JSONException ignored) {
            }
        });
    }

    @JavascriptInterface
    public void eventTrack(String jsonString) {
        webView.post(() -> {
            JSONObject args = arguments(jsonString);
            if (args == null || !isActive()) {
                return;
            }
            requestFromCocos(jsonString, new CustomerServiceEventTrackCommandOut(args));
        });
    }

    @JavascriptInterface
    public void redirectTo(String jsonString) {
        webView.post(() -> {
            JSONObject args = arguments(jsonString);
            if (args == null || !isActive()) {
                return;
            }
            Object urlValue = args.opt("url");
            // Any value that is not a string with this prefix is rejected with 400 before any
            // parsing.
            if (!(urlValue instanceof String) || !((String) urlValue).startsWith("wespydeeplink://")) {
                try {
                    reply(args, new JSONObject().put("code", 400).put("msg", "url 必须为 wespydeeplink 协议")
                            .put("data", new JSONObject()), null);
                } catch (JSONException ignored) {
                }
                return;
            }
            String url = (String) urlValue;
            Uri parsed = Uri.parse(url);
            // When the host is anything other than http, the link is handed to the Cocos side; a
            // reply with code 0 then closes this page, as handled in requestFromCocos.
            if (!"http".equals(parsed.getHost())) {
                requestFromCocos(jsonString, new CustomerServiceRedirectToCommandOut(url));
                return;
            }
            try {
                // For host http, the page is opened here instead. The url query parameter must be
                // an absolute http or https address with a host and no whitespace; a missing
                // parameter, an ftp scheme or no host gives 400, and runtime errors give 500.
                String targetUrl = parsed.getQueryParameter("url");
                Uri target = targetUrl == null ? null : Uri.parse(targetUrl);
                if (target == null || targetUrl.matches("(?s).*\\s.*") || TextUtils.isEmpty(target.getHost()) ||
                        !"http".equalsIgnoreCase(target.getScheme()) &&
                        !"https".equalsIgnoreCase(target.getScheme())) {
                    reply(args, CustomerServiceMediaChooser.result(400, "网页地址无效", new JSONObject()), null);
                    return;
                }
                WebViewActivity.launch(webView.getContext(), targetUrl);
                // The success reply carries closePage, so this page closes after the new one is
                // launched and the reply script has run.
                reply(args, CustomerServiceMediaChooser.result(0, "ok", new JSONObject()), closePage);
            } catch (RuntimeException e) {
                reply(args, CustomerServiceMediaChooser.result(500, "打开网页失败", new JSONObject()), null);
            }
        });
    }

    /**
     * Parses the arguments again and rechecks isActive, since getUserInfo calls it without doing
     * so first. The callback holds the bridge weakly, so a pending Cocos reply does not keep the
     * bridge reachable. A result is dropped unless the same document and URL are still active, and
     * only a redirect answered with code 0 closes the page.
     */
    private void requestFromCocos(String jsonString, BaseCommandOut command) {
        JSONObject args = arguments(jsonString);
        if (args == null || !isActive()) {
            return;
        }
        String url = webView.getUrl();
        int requestDocument = documentId;
        JSRequest request = new JSRequest();
        request.jsMessage = new JSMessage(command.getCommandName(), command, command.getCallback());
        WeakReference<CustomerServiceBridge> bridge = new WeakReference<>(this);
        request.callback = result -> {
            CustomerServiceBridge current = bridge.get();
            if (current == null || !current.isActive() || requestDocument != current.documentId ||
                    !TextUtils.equals(url, current.webView.getUrl())) {
                return;
            }
            current.reply(args, result,
                    command instanceof CustomerServiceRedirectToCommandOut &&
                            result.optInt("code", -1) == 0 ? current.closePage : null);
        };
        JavascriptMessageHandler.sendRequest2JS(request);
    }

    @JavascriptInterface
    public void closeWebView(String jsonString) {
        webView.post(() -> {
            JSONObject args = arguments(jsonString);
            if (args == null || !isActive()) {
                return;
            }
            try {
                reply(args, new JSONObject().put("code", 0).put("msg", "ok")
                        .put("data", new JSONObject()), closePage);
            } catch (JSONException ignored) {
            }
        });
    }

    /**
     * A null payload becomes an empty argument object, so there is no callback, and closePage runs
     * directly once the bridge is active.
     */
    @JavascriptInterface
    public void closeWebView() {
        closeWebView(null);
    }

    /**
     * After this, isActive stays false, so pending Cocos replies and chooser results are dropped.
     */
    public void release() {
        released = true;
        releaseMedia();
    }

    /**
     * A new page load invalidates work captured under the old document id and releases any media
     * choice in progress.
     */
    void onPageStarted() {
        ++documentId;
        releaseMedia();
    }

    private void releaseMedia() {
        if (mediaChooser != null) {
            mediaChooser.release();
            mediaChooser = null;
        }
    }

    /**
     * Requires a live activity and a current URL with the same scheme, host and port as the
     * configured one. For example, a configured https URL without a port matches a current URL
     * with port 443, because both resolve to 443.
     */
    private boolean isActive() {
        Activity activity = (Activity) webView.getContext();
        if (released || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        String url = webView.getUrl();
        if (url == null) {
            return false;
        }
        Uri current = Uri.parse(url);
        return configuredUrl.getScheme().equalsIgnoreCase(current.getScheme()) &&
                configuredUrl.getHost().equalsIgnoreCase(current.getHost()) &&
                port(configuredUrl) == port(current);
    }

    /**
     * Uses the explicit port when present, otherwise 443 for https and 80 for any other scheme.
     */
    private static int port(Uri uri) {
        return uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Null or empty input yields an empty object; malformed JSON yields null, and callers then
     * ignore the call without replying.
     */
    private static JSONObject arguments(String jsonString) {
        try {
            return TextUtils.isEmpty(jsonString) ? new JSONObject() : new JSONObject(jsonString);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Without a callback name, the result is discarded and after runs at once. With one, after
     * runs only once the script has finished, and only if the same document is still active.
     */
    private void reply(JSONObject args, JSONObject result, Runnable after) {
        if (!isActive()) {
            return;
        }
        String callback = args.optString("callback");
        if (TextUtils.isEmpty(callback)) {
            if (after != null) {
                after.run();
            }
            return;
        }
        // callback_id, when present, becomes the first argument. For example, callback_id 7 with
        // callback cs.done calls window.cs.done("7", result).
        String callbackId = args.has("callback_id") ? JSONObject.quote(args.optString("callback_id")) + "," : "";
        // Walks the dotted path from window, skipping a leading window segment, and stops on any
        // segment that is not a plain identifier, is __proto__, prototype or constructor, or meets
        // a missing object. It calls the last segment only if that is a function; the path and
        // result enter the script as quoted string literals.
        String script = "(function(){var p=" + JSONObject.quote(callback) +
                ".split('.'),o=window;if(p[0]==='window')p.shift();for(var i=0;i<p.length;i++){var k=p[i];" +
                "if(!/^[A-Za-z_$][A-Za-z0-9_$]*$/.test(k)||k==='__proto__'||k==='prototype'||k==='constructor'||!o)return;" +
                "if(i===p.length-1){if(typeof o[k]==='function')o[k](" + callbackId +
                "JSON.parse(" + JSONObject.quote(result.toString()) + "));}else{o=o[k];}}})();";
        int requestDocument = documentId;
        webView.evaluateJavascript(script, value -> {
            if (after != null && isActive() && requestDocument == documentId) {
                after.run();
            }
        });
    }
}

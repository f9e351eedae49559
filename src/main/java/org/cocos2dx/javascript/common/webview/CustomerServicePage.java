package org.cocos2dx.javascript.common.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxWebChromeClient;

/**
 * 客服网页：在游戏页面上盖一层全屏 WebView，页面脚本通过 CustomerServiceBridge 与游戏交互。
 * 宿主 Activity 把页面结果、权限结果和返回键转交到这里。
 */
public class CustomerServicePage {
    private final Activity activity;
    private WebView webView;
    private CustomerServiceBridge bridge;
    /**
     * The window's soft-input mode before the page opened, restored when it closes.
     */
    private int originalSoftInputMode;

    public CustomerServicePage(Activity activity) {
        this.activity = activity;
    }

    /**
     * A page that is already open is released first, so only one page is shown at a time.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void open(String url) {
        release();
        originalSoftInputMode = activity.getWindow().getAttributes().softInputMode;
        // The bridge casts the WebView's context to Activity, so it is built with the activity.
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        CustomerServiceBridge pageBridge = new CustomerServiceBridge(webView, url, this::release, this::resizeKeyboard);
        bridge = pageBridge;
        webView.addJavascriptInterface(pageBridge, CustomerServiceBridge.INTERFACE_NAME);

        // 网页中的图片选择走与 picSelect 相同的选择器
        Cocos2dxWebChromeClient.onSelectPicProvider = new SelectPicProvider(activity);
        webView.setWebChromeClient(new Cocos2dxWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A new document: the bridge drops replies and choosers of the old one.
                pageBridge.onPageStarted();
            }
        });

        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.loadUrl(url);
    }

    /**
     * True only if the page's media chooser took the result. Other results also go to the chrome
     * client, which answers a file input waiting for its own request codes.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bridge == null) {
            return false;
        }
        if (bridge.onActivityResult(requestCode, resultCode, data)) {
            return true;
        }
        Cocos2dxWebChromeClient.onActivityResult(requestCode, resultCode, data);
        return false;
    }

    public boolean onRequestPermissionsResult(int requestCode) {
        return bridge != null && bridge.onRequestPermissionsResult(requestCode);
    }

    /**
     * 返回键：网页能后退则后退，否则关闭客服页。页面未打开时返回 false，交给 Activity 处理。
     */
    public boolean onBackPressed() {
        if (webView == null) {
            return false;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            release();
        }
        return true;
    }

    /**
     * 关闭客服页：释放 bridge，移除并销毁 WebView。再次调用什么也不做。
     */
    public void release() {
        if (webView == null) {
            return;
        }
        bridge.release();
        bridge = null;
        WebView view = webView;
        webView = null;
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        view.destroy();
        // setSoftInputMode(0) would leave the mode unchanged, so the attribute is written back.
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.softInputMode = originalSoftInputMode;
        activity.getWindow().setAttributes(attributes);
    }

    /**
     * 网页弹出键盘时是否缩放窗口；只改键盘模式中的 adjust 位。
     */
    private void resizeKeyboard(Boolean enabled) {
        int mode = activity.getWindow().getAttributes().softInputMode;
        int adjust = enabled ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        activity.getWindow().setSoftInputMode(
                (mode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) | adjust);
    }
}

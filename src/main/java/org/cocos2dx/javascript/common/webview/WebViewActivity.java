/*
 * Shows one web page under a back button and a title bar. The static launch helpers put the URL
 * and an optional fixed title into the intent; onCreate reads them, sets up the WebView and loads
 * the URL. When no fixed title was given, the bar follows the page's own title as it arrives. Back
 * steps through the page history before closing the screen, and activity results are forwarded to
 * the web chrome client so file inputs get their pictures.
 */
package org.cocos2dx.javascript.common.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talvavia.bombcat.R;

import org.cocos2dx.lib.Cocos2dxWebChromeClient;

/**
 * 通用网页页面：顶部返回 + 标题，下面一个 WebView。
 * 协议页用固定标题（user_protocol / privacy_policy），其他页面用网页自己的标题。
 */
public class WebViewActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    // 用户协议、隐私政策页面地址
    private static final String USER_PROTOCOL_URL = "https://h5.example/agreement/user_protocol.html";
    private static final String PRIVACY_POLICY_URL = "https://h5.example/agreement/privacy_policy.html";

    private WebView webView;
    private TextView tvTitle;

    /**
     * Passes no fixed title, so the bar shows whatever title the page reports.
     */
    public static void launch(Context context, String url) {
        launch(context, url, null);
    }

    public static void launchUserProtocol(Context context) {
        launch(context, USER_PROTOCOL_URL, context.getString(R.string.user_protocol));
    }

    public static void launchPrivacyPolicy(Context context) {
        launch(context, PRIVACY_POLICY_URL, context.getString(R.string.privacy_policy));
    }

    /**
     * Both extras go into the intent; title may be null, and onCreate treats null or empty as no
     * fixed title.
     */
    private static void launch(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        // 非 Activity 的 Context 启动需要新任务栈
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);

        ImageView imgBack = findViewById(R.id.img_back);
        tvTitle = findViewById(R.id.tv_title);
        webView = findViewById(R.id.web_view);

        // Null after plain launch(url), so the onReceivedTitle check below lets the page title
        // through; until then the bar stays empty.
        final String fixedTitle = getIntent().getStringExtra(EXTRA_TITLE);
        tvTitle.setText(fixedTitle);

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // 网页里的跳转留在本页面打开
        webView.setWebViewClient(new WebViewClient());
        // 网页选图片由 SelectPicProvider 处理，结果经 onActivityResult 转给 Cocos2dxWebChromeClient
        Cocos2dxWebChromeClient.onSelectPicProvider = new SelectPicProvider(this);
        // The provider assigned just above is a static field, so it always points at the most
        // recently created instance of this page.
        webView.setWebChromeClient(new Cocos2dxWebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // TextUtils.isEmpty covers both null and an empty string, so protocol pages keep
                // their string-resource title while other pages follow the page title.
                if (TextUtils.isEmpty(fixedTitle)) {
                    tvTitle.setText(title);
                }
            }
        });

        // The URL comes only from the extra written by launch.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    /**
     * 网页能后退就后退，否则关闭页面
     */
    @Override
    public void onBackPressed() {
        // canGoBack is true when the WebView has an earlier entry in its history; only then does
        // back stay on this screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on after the default handling, including the one carrying the
        // requestCode SelectPicProvider used with forResult.
        Cocos2dxWebChromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's resources when the page closes, before the superclass teardown
        // runs.
        webView.destroy();
        super.onDestroy();
    }
}

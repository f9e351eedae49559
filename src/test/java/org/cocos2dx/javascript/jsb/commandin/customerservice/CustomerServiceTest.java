/*
 * Tests the customer-service commands. The Unicorn path sets or clears user info and records the
 * title and source. The web path opens a WebView on AppActivity's content and registers
 * CustomerServiceBridge as its JS interface. Bridge calls from the page become script requests;
 * scriptAnswers waits for a new one and replies through JavascriptMessageHandler.onResponse;
 * assertPageGot then checks the JS the page last evaluated. answered is the state these helpers
 * share within a test, so each answer goes to a request not answered before. Media choosing is
 * driven through the permission dialog, activity results and metadata registered with Robolectric.
 */
package org.cocos2dx.javascript.jsb.commandin.customerservice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.qiyukf.unicorn.api.Unicorn;
import com.talvavia.bombcat.R;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Script;
import org.cocos2dx.javascript.TestActivity;
import org.cocos2dx.javascript.common.webview.CustomerServiceBridge;
import org.cocos2dx.javascript.common.webview.WebViewActivity;
import org.cocos2dx.javascript.jsb.JavascriptMessageHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

/**
 * 客服：七鱼客服、游戏页面上的网页客服（CustomerServiceBridge）及网页里的选图。
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {
    /**
     * The page URL the service opens; the bridge also compares the page's current URL with it.
     */
    private static final String PAGE = "https://cs.example/chat";

    private AppActivity game;
    private WebView page;
    private CustomerServiceBridge bridge;
    /**
     * Callbacks already answered in this test. JUnit creates a new instance per test, so it starts
     * empty each time.
     */
    private final Set<String> answered = new HashSet<>();

    /** 脚本发一条请求；之前到达脚本的内容先清掉，回复只看这一条的 */
    private static void ask(String method, String params) {
        Script.clear();
        Script.request(method, params);
    }

    private static JSONObject answer(int code) {
        JSONObject response = Script.lastResponse();
        // optInt gives 0 when code is missing, and the whole response is the failure message.
        assertEquals(response.toString(), code, response.optInt("code"));
        return response;
    }

    @Test
    public void qiYuGetsUserInfoThenOpens() throws Exception {
        // Only TestActivity is open, and the Unicorn path works without the game screen.
        Robolectric.buildActivity(TestActivity.class).setup();
        ask("openCustomerService", "{\"uid\":\"123\",\"nickname\":\"Tom\",\"avatar\":\"https://a.example/1.png\",\"title\":\"帮助\"}");
        answer(200);
        // The uid is stored with a "bombcat_" prefix.
        assertEquals("bombcat_123", Unicorn.getUserInfo().userId);
        // The user data is a JSON array string with four entries: the avatar at index 0,
        // "nickname-uid" at index 2 and the product_name key at index 3.
        JSONArray data = new JSONArray(Unicorn.getUserInfo().data);
        assertEquals(4, data.length());
        assertEquals("https://a.example/1.png", data.getJSONObject(0).getString("value"));
        assertEquals("Tom-123", data.getJSONObject(2).getString("value"));
        assertEquals("product_name", data.getJSONObject(3).getString("key"));
        assertEquals("帮助", Unicorn.getLastTitle());
        assertEquals(482240062L, Unicorn.getLastSource().groupId);

        ask("logoutCustomerService", "{}");
        // Logout clears the user info that open set.
        assertNull(Unicorn.getUserInfo());

        // 游客直接打开，不设用户信息
        ask("openCustomerService", "{\"uid\":\"0\"}");
        answer(200);
        // uid "0" opens as a guest: no user info, and the default title "在线客服".
        assertNull(Unicorn.getUserInfo());
        assertEquals("在线客服", Unicorn.getLastTitle());
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the given class, so the owning class must
        // be passed.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** 在游戏页面上打开网页客服 */
    private void openPage() {
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        ask("openCustomerService", "{\"url\":\"" + PAGE + "\"}");
        answer(200);
        ViewGroup content = game.findViewById(android.R.id.content);
        // The WebView is added as the last child of the game screen's content view.
        page = (WebView) content.getChildAt(content.getChildCount() - 1);
        // The bridge is read back from the interfaces the WebView registered under its interface
        // name.
        bridge = (CustomerServiceBridge) shadowOf(page).getJavascriptInterface(CustomerServiceBridge.INTERFACE_NAME);
    }

    /** 等脚本收到 method 的新请求（最多 3 秒），脚本以 result 回答它；返回请求的参数 */
    private JSONObject scriptAnswers(String method, String result) throws Exception {
        JSONObject asked = null;
        // Up to 30 rounds; each Script.idle(100) is two 100 ms Looper steps.
        for (int i = 0; asked == null && i < 30; i++) {
            for (JSONObject request : Script.requests()) {
                // add returns false for a callback already answered. If several new matching
                // requests show up in one pass, each is marked and the last one is used.
                if (method.equals(request.getString("methodName")) && answered.add(request.getString("callback"))) {
                    asked = request;
                }
            }
            Script.idle(100);
        }
        assertNotNull(method, asked);
        // The reply carries the request's callback, which routes it to that pending request, and
        // result becomes its params.
        JavascriptMessageHandler.onResponse(new JSONObject().put("callback", asked.getString("callback"))
                .put("params", new JSONObject(result)).toString());
        return asked.getJSONObject("params");
    }

    /** 页面最后执行的脚本是以 result 调用 callback */
    private void assertPageGot(String callback, String result) {
        Script.idle(100);
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // JSONObject.quote gives the JS string-literal form, so both the callback and the result
        // must appear as quoted strings.
        assertTrue(js, js.contains(JSONObject.quote(callback)) && js.contains(JSONObject.quote(result)));
    }

    private static String result(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"data\":{}}";
    }

    /** 页面执行完回复脚本 */
    private boolean pageOpenAfterReply() {
        // Runs the callback of the last evaluateJavascript call, as if the page finished running
        // it; the page is still open only if it keeps a parent.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        return page.getParent() != null;
    }

    @Test
    public void webPageOpensOnGameScreenOnly() {
        Robolectric.buildActivity(TestActivity.class).setup();
        ask("openCustomerService", "{\"url\":\"" + PAGE + "\"}");
        // Without the game screen, a URL request fails with code 100 and this message.
        assertEquals("游戏页面不可用", answer(100).optString("message"));

        openPage();
        assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
        assertNotNull(bridge);
        // 返回键关闭客服页并释放 bridge
        game.onBackPressed();
        // Closing detaches the page from its parent and destroys the WebView.
        assertTrue(page.getParent() == null && shadowOf(page).wasDestroyCalled());
    }

    @Test
    public void bridgeAsksScriptAndAnswersPage() throws Exception {
        openPage();
        bridge.getUserInfo("{\"callback\":\"cs.onUser\",\"callback_id\":\"7\"}");
        scriptAnswers("customerServiceGetUserInfo", "{\"code\":0,\"data\":{\"uid\":\"1\"}}");
        assertPageGot("cs.onUser", "{\"code\":0,\"data\":{\"uid\":\"1\"}}");
        // The callback_id "7" is passed to the page callback as its first argument.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("(\"7\","));

        bridge.getSystemInfo("{\"callback\":\"cs.onSystem\"}");
        JSONObject asked = scriptAnswers("customerServiceGetSystemInfo", "{\"code\":0,\"data\":{\"os\":\"a\"}}");
        // Native code adds a systemInfo object with the package name to the script request.
        assertEquals(game.getPackageName(), asked.getJSONObject("systemInfo").getString("pkg_name"));
        assertPageGot("cs.onSystem", "{\"code\":0,\"data\":{\"os\":\"a\"}}");

        bridge.eventTrack("{\"callback\":\"cs.onTrack\",\"event_key\":\"open\",\"event_value\":{\"a\":1}}");
        asked = scriptAnswers("customerServiceEventTrack", "{\"code\":0}");
        // event_value reaches the script as JSON text in a string, not as an object.
        assertEquals("{\"a\":1}", asked.getString("event_value"));
        assertPageGot("cs.onTrack", "{\"code\":0}");

        // 页面离开客服地址后，脚本的回答不再交给页面
        bridge.getUserInfo("{\"callback\":\"cs.late\"}");
        Script.idle(100);
        page.loadUrl("https://other.example/");
        scriptAnswers("customerServiceGetUserInfo", "{\"code\":0}");
        // The page still shows the earlier cs.onTrack result, so the answer for cs.late was not
        // delivered after the page left the service URL.
        assertPageGot("cs.onTrack", "{\"code\":0}");
        // Back on the service URL, so the redirect steps below are delivered to the page.
        page.loadUrl(PAGE);

        // 跳转：脚本回答 0 时页面执行完回复后关闭，其他结果不关闭
        bridge.redirectTo("{\"callback\":\"cs.onGo\",\"url\":\"wespydeeplink://room/1\"}");
        // The redirect URL is passed to the script unchanged.
        assertEquals("wespydeeplink://room/1", scriptAnswers("customerServiceRedirectTo", "{\"code\":3}").getString("url"));
        assertPageGot("cs.onGo", "{\"code\":3}");
        // Code 3 is returned to the page, and the page stays open after its reply has run.
        assertTrue(pageOpenAfterReply());
        bridge.redirectTo("{\"callback\":\"cs.onGo\",\"url\":\"wespydeeplink://room/1\"}");
        scriptAnswers("customerServiceRedirectTo", "{\"code\":0}");
        assertPageGot("cs.onGo", "{\"code\":0}");
        // Code 0 closes the page once its reply has run.
        assertFalse(pageOpenAfterReply());
    }

    @Test
    public void pageControlsAnswerAndAct() {
        openPage();
        WindowManager.LayoutParams window = game.getWindow().getAttributes();
        bridge.setKeyboardResize("{\"callback\":\"k\",\"enabled\":true}");
        assertPageGot("k", result(0, "ok"));
        // Only the adjust bits are compared, through SOFT_INPUT_MASK_ADJUST.
        assertEquals(SOFT_INPUT_ADJUST_RESIZE, window.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        bridge.setKeyboardResize("{\"callback\":\"k\",\"enabled\":\"false\"}");
        // The string "false" is rejected as not boolean, and the window mode is left as it was.
        assertPageGot("k", result(400, "enabled 必须为布尔值"));
        assertEquals(SOFT_INPUT_ADJUST_RESIZE, window.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

        bridge.hideNavagationBar("{\"callback\":\"n\",\"hide\":1}");
        // A numeric hide is accepted but answered with 501.
        assertPageGot("n", result(501, "当前容器不支持控制导航栏"));
        bridge.hideNavagationBar("{\"callback\":\"n\",\"hide\":\"1\"}");
        // A string hide is rejected with 400.
        assertPageGot("n", result(400, "hide 必须为数字"));

        // http 跳转：地址无效时 400；有效时打开 WebViewActivity，回复执行后关闭客服页
        bridge.redirectTo("{\"callback\":\"r\",\"url\":\"wespydeeplink://http?url=ftp%3A%2F%2Fh5.example%2Fa\"}");
        // An ftp address inside the link is refused with 400.
        assertPageGot("r", result(400, "网页地址无效"));
        bridge.redirectTo("{\"callback\":\"r\",\"url\":\"wespydeeplink://http?url=https%3A%2F%2Fh5.example%2Fa\"}");
        assertPageGot("r", result(0, "ok"));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // The extra holds the decoded address from the link's url parameter.
        assertEquals("https://h5.example/a", started.getStringExtra("url"));
        assertFalse(pageOpenAfterReply());

        // closeWebView 回答后关闭，窗口的键盘模式复原
        openPage();
        // The mode before the keyboard change, which closing must restore.
        int before = game.getWindow().getAttributes().softInputMode;
        // No callback is given, so this call only changes the keyboard mode.
        bridge.setKeyboardResize("{\"enabled\":false}");
        bridge.closeWebView("{\"callback\":\"c\"}");
        assertPageGot("c", result(0, "ok"));
        assertFalse(pageOpenAfterReply());
        assertTrue(shadowOf(page).wasDestroyCalled());
        // After close, the window's soft input mode is back to the saved value.
        assertEquals(before, game.getWindow().getAttributes().softInputMode);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chooseMediaUploadsThroughScript() throws Exception {
        openPage();
        File picture = new File(game.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40×30 image, so the width and height the page receives can be checked.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bridge.chooseMedia("{\"callback\":\"m\"}");
        Script.idle(100);
        // 先说明权限，确定后申请；授权结果经游戏页面交给选择器，再打开选择器
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Script.idle(100);
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        shadowOf(game.getApplication()).grantPermissions(asked.requestedPermissions);
        // All zeros means PERMISSION_GRANTED for every permission asked.
        game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        // The picker is started with the same request code as the permission request.
        assertEquals(asked.requestCode, picker.requestCode);
        assertEquals("image/*", picker.intent.getType());
        shadowOf(game).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // 压缩后的文件经脚本上传，页面得到地址和尺寸
        JSONObject upload = scriptAnswers("customerServiceUploadMedia", "{\"code\":0,\"data\":{\"url\":\"https://cdn.example/1.jpg\"}}");
        // The upload path is the compressed copy, not the picked file.
        assertTrue(upload.getString("filePath").endsWith("compressed-0.jpg"));
        Script.idle(200);
        // The slashes appear as "\/" because the org.json string escapes them; the size is the
        // picture's 40×30.
        assertPageGot("m", "{\"code\":0,\"msg\":\"ok\",\"data\":{\"urls\":[\"https:\\/\\/cdn.example\\/1.jpg\"],"
                + "\"url_list\":[{\"url\":\"https:\\/\\/cdn.example\\/1.jpg\",\"width\":40,\"height\":30}]}}");
    }

    @Test
    public void videoWithoutCodecsFailsCompression() throws Exception {
        openPage();
        // The permission is granted beforehand, so the picker starts without the explanation
        // dialog being pressed.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        File clip = new File(game.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        bridge.chooseMedia("{\"callback\":\"v\",\"selected_type\":\"video\",\"videoSizeType\":{\"compressed\":true}}");
        Script.idle(100);
        // 视频元数据按选择器自己的缓存目录登记给 Robolectric
        Object chooser = field(CustomerServiceBridge.class, bridge, "mediaChooser");
        File directory = (File) field(chooser.getClass(), chooser, "directory");
        // Metadata is keyed by path: the copied source is reported as video/mp4, and the output
        // video-0.mp4 gets a duration and size.
        addMetadata(new File(directory, "source-0.bin").getPath(), METADATA_KEY_MIMETYPE, "video/mp4");
        String video = new File(directory, "video-0.mp4").getPath();
        addMetadata(video, METADATA_KEY_DURATION, "2000");
        addMetadata(video, METADATA_KEY_VIDEO_WIDTH, "1080");
        addMetadata(video, METADATA_KEY_VIDEO_HEIGHT, "1920");
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("video/*", picker.intent.getType());
        shadowOf(game).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        // Waits up to 50 rounds for the page to receive any JS.
        for (int i = 0; i < 50 && shadowOf(page).getLastEvaluatedJavascript() == null; i++) {
            Script.idle(100);
        }
        // Robolectric provides no codecs, so compression fails and the page gets 500.
        assertPageGot("v", result(500, "视频压缩失败"));
    }

    /** 网页 file input 接受的类型 */
    private static WebChromeClient.FileChooserParams accept(String... types) {
        // Only the accept types vary; every other method returns a fixed value.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileInputGetsPickedImagesOrNothing() {
        WebChromeClient.FileChooserParams images = accept("image/*");
        Uri[][] got = new Uri[1][];
        // An array so that the lambda can record what the web page receives.
        ValueCallback<Uri[]> input = uris -> got[0] = uris;

        // 游戏页面上的客服页：选图结果经游戏页面交给网页
        openPage();
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, input, images);
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("image/*", picker.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/1");
        shadowOf(game).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked URI reaches the page's callback unchanged.
        assertArrayEquals(new Uri[]{picked}, got[0]);

        // WebViewActivity：取消时网页得到 null
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(game, WebViewActivity.class).putExtra("url", "https://h5.example/")).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, input, images);
        picker = shadowOf(web).getNextStartedActivityForResult();
        assertEquals("image/*", picker.intent.getType());
        shadowOf(web).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // A cancelled picker gives the page null.
        assertNull(got[0]);

        // 没有对应选择器的类型：网页马上得到 null
        got[0] = new Uri[0];
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, input, accept(""));
        assertNull(got[0]);
        // 多种类型：从相册里选
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, input, accept("image/*", "video/*"));
        picker = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
        assertEquals("*/*", picker.intent.getType());
    }
}

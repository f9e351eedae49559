/*
 * Exercises the message channel between the script and native code through Script. Each test opens
 * TestActivity or AppActivity, sends requests directly or by pressing labelled TestActivity
 * buttons, advances the Looper and checks the last response's code and params, requests sent to
 * the script, and device effects through Robolectric shadows. setUp starts a fresh GameServer and
 * clears the evaluated list, and host type is reset to release before and after each test because
 * GlobalConfig is static and shared between tests. The opened activity's controller is kept so
 * tearDown can run its lifecycle to destroy.
 */
package org.cocos2dx.javascript.jsb;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvavia.bombcat.R;
import com.talvavia.network.base.INetWorkConfig;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.GlobalConfig;
import org.cocos2dx.javascript.Script;
import org.cocos2dx.javascript.TestActivity;
import org.cocos2dx.javascript.base.UserInfoProvider;
import org.cocos2dx.javascript.jsb.bean.UserInfo;
import org.cocos2dx.javascript.server.GameServer;
import org.cocos2dx.javascript.util.CollectionUtil;
import org.cocos2dx.javascript.util.GsonUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 脚本与原生之间的消息通道，以及经它到达的各条命令
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private GameServer server;
    /**
     * Holds the last activity opened through open(), so tearDown can finish it; it stays null when
     * a test opens none.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        server = GameServer.start();
        Script.clear();
        GlobalConfig.setHostType(GlobalConfig.HOST_TYPE_RELEASE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Moves the activity through pause, stop and destroy in lifecycle order.
            controller.pause().stop().destroy();
        }
        GlobalConfig.setHostType(GlobalConfig.HOST_TYPE_RELEASE);
    }

    private <T extends Activity> T open(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls).setup();
        controller = c;
        return c.get();
    }

    /** 按下 TestActivity 上文字为 text 的按钮 */
    private static void press(Activity activity, String text) {
        View button = find(activity.getWindow().getDecorView(), text);
        // The button text is the assertion message, so a missing button names itself in the
        // failure.
        assertNotNull(text, button);
        button.performClick();
        // idle(300) runs four 100 ms Looper steps, enough for the command and its reply to reach
        // the script.
        Script.idle(300);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JSONObject params() throws Exception {
        // Assumes a response has arrived; when none has, lastResponse returns null and this throws
        // NullPointerException.
        return Script.lastResponse().getJSONObject("params");
    }

    @Test
    public void requestRunsCommandOnMainThreadWithTokenAndUnknownMethodsFail() throws Exception {
        UserInfo user = new UserInfo();
        user.token = "old";
        UserInfoProvider.getInst().put(user);
        open(TestActivity.class);

        // 脚本的请求来自 GL 线程：命令投递到主线程执行
        Thread gl = new Thread(() -> JavascriptMessageHandler.onRequest(
                "{\"methodName\":\"hostTypeChange\",\"callback\":\"cb7\",\"params\":{\"hostType\":\"test\",\"token\":\"tk-1\"}}"));
        // Sends the request from a separate thread, as script requests arrive from the GL thread.
        gl.start();
        gl.join();
        // After join the command has only been posted to the main Looper, so nothing has changed
        // yet; it runs during Script.idle below.
        assertEquals("release", GlobalConfig.getHostType());
        Script.idle(300);
        assertEquals("test", GlobalConfig.getHostType());
        // The non-empty token from the params replaces the stored one, "old".
        assertEquals("tk-1", UserInfoProvider.getInst().get().token);
        JSONObject response = Script.lastResponse();
        assertEquals("cb7", response.getString("callback"));
        // 200 is the success code; the callback is the one the request named.
        assertEquals(200, response.getInt("code"));

        // 空 token 不覆盖已保存的 token
        Script.request("hostTypeChange", "{\"hostType\":\"release\",\"token\":\"\"}");
        assertEquals("tk-1", UserInfoProvider.getInst().get().token);

        // 统计按钮的方法没有注册：回复失败，不崩溃
        Script.clear();
        // The list was cleared just before, so the only response counted comes from this press.
        press(controller.get(), "统计：上报事件");
        List<JSONObject> responses = Script.responses();
        assertEquals(1, responses.size());
        assertEquals(100, responses.get(0).getInt("code"));
        // The button's request uses callback "1", unlike the "cb" that Script.request always
        // sends.
        assertEquals("1", responses.get(0).getString("callback"));
        // The failure message names the method that has no handler.
        assertTrue(responses.get(0).getString("message").contains("trackEvent"));
    }

    @Test
    public void hostTypeChangeAndAppInfo() throws Exception {
        TestActivity activity = open(TestActivity.class);
        Script.request("hostTypeChange", "{\"hostType\":\"test\"}");
        // Host type "test" selects the DEBUG host and miniprogramType 2.
        assertEquals(INetWorkConfig.Host.DEBUG, GlobalConfig.host);
        assertEquals(2, GlobalConfig.miniprogramType);
        press(activity, "获取应用信息");
        JSONObject info = params();
        assertEquals("1.0.0", info.getString("appVersionName"));
        // buildType follows the current host type: "debug" after switching to test, "release"
        // after switching back.
        assertEquals("debug", info.getString("buildType"));
        assertEquals("test", info.getString("hostType"));
        assertEquals("official", info.getString("channel"));

        press(activity, "切换服务器环境");
        // The switch button moves from test back to release, which restores the RELEASE host and
        // miniprogramType 0.
        assertEquals(INetWorkConfig.Host.RELEASE, GlobalConfig.host);
        assertEquals(0, GlobalConfig.miniprogramType);
        press(activity, "获取应用信息");
        assertEquals("release", params().getString("buildType"));
    }

    @Test
    public void networkStatusAndNativeRequestsToScript() throws Exception {
        TestActivity activity = open(TestActivity.class);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each row is {network type, expected status}: Wi-Fi gives 2, mobile gives 1, and -1
        // stands for no active network (null info), which gives 0.
        int[][] cases = {{ConnectivityManager.TYPE_WIFI, 2}, {ConnectivityManager.TYPE_MOBILE, 1}, {-1, 0}};
        for (int[] c : cases) {
            shadowOf(cm).setActiveNetworkInfo(c[0] < 0 ? null : ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, c[0], 0, true, NetworkInfo.State.CONNECTED));
            press(activity, "获取网络状态");
            assertEquals(c[1], params().getInt("status"));
        }

        // 网络变化：接收器把状态发给脚本
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast is delivered on the main Looper, so its effect shows only after idle.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Script.idle(300);
        List<JSONObject> requests = Script.requests();
        // Takes the newest request, because earlier ones may already be in the list.
        JSONObject message = requests.get(requests.size() - 1);
        assertEquals("networkStatusChanged", message.getString("methodName"));
        assertEquals("callbackNetChange", message.getString("callback"));
        assertEquals(2, message.getJSONObject("params").getInt("status"));

        // 主动调用JS，脚本的回复带着 params 到达请求的回调
        press(activity, "主动调用JS");
        requests = Script.requests();
        // The request sent by this button carries status 1.
        assertEquals(1, requests.get(requests.size() - 1).getJSONObject("params").getInt("status"));
        // The reply names the same callback as the pending request, so it is routed to that
        // request, which shows the reply's params in a toast.
        JavascriptMessageHandler.onResponse(
                "{\"methodName\":\"networkStatusChanged\",\"callback\":\"callbackNetChange\",\"params\":{\"got\":7}}");
        Script.idle(100);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("{\"got\":7}"));

        // 模拟JS回复：没有等待它的请求，只记日志
        int toasts = ShadowToast.shownToastCount();
        press(activity, "模拟JS回复");
        // A reply that no request is waiting for shows no toast, so the toast count is unchanged.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void appInstalledClipboardAndVibrate() throws Exception {
        TestActivity activity = open(TestActivity.class);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = wx.packageName;
        // Registers the package with the shadow package manager; the first isInstalled entry
        // becomes 1 while the second, not installed, stays 0.
        shadowOf(activity.getPackageManager()).installPackage(wx);
        press(activity, "检查微信、QQ是否安装");
        JSONObject result = params();
        assertEquals(1, result.getJSONArray("isInstalled").getInt(0));
        assertEquals(0, result.getJSONArray("isInstalled").getInt(1));
        Script.request("isAppInstalled", "{}");
        // A request without the params the command needs fails with code 100.
        assertEquals(100, Script.lastResponse().getInt("code"));

        Script.request("copyText", "{\"text\":\"邀请码 A1\"}");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is on the shadow clipboard, and the response repeats it with success true.
        assertEquals("邀请码 A1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(params().getBoolean("success"));
        assertEquals("邀请码 A1", params().getString("text"));
        Script.request("copyText", "{\"text\":\"\"}");
        // Empty text is refused with code 100.
        assertEquals(100, Script.lastResponse().getInt("code"));

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        press(activity, "长震动");
        // getMilliseconds reports the duration of the last vibration: 400 ms for the long one and
        // 15 ms for the short one.
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
        press(activity, "短震动");
        assertEquals(15, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void hideLaunchBgFadesOutTheGameScreenSplash() throws Exception {
        AppActivity activity = open(AppActivity.class);
        View splash = activity.findViewById(R.id.splash_bg_image_view);
        assertNotNull(splash);
        JavascriptMessageHandler.onRequest("{\"methodName\":\"hideLaunchBg\",\"callback\":\"cb\",\"params\":{}}");
        // The request is handled synchronously on the test thread, so the splash is still attached
        // until the Looper runs the fade.
        assertNotNull("淡出前仍在", activity.findViewById(R.id.splash_bg_image_view));
        // idle(600) runs seven steps, 700 ms of Looper time, enough for the fade to end and the
        // view to be removed.
        Script.idle(600);
        assertNull(activity.findViewById(R.id.splash_bg_image_view));
        // The earlier reference is still usable after removal and shows the fade ended at alpha 0.
        assertEquals(0f, splash.getAlpha(), 0f);
        assertEquals(200, Script.lastResponse().getInt("code"));
    }

    @Test
    public void preDownloadSavesEachUrlOnce() throws Exception {
        TestActivity activity = open(TestActivity.class);
        server.putFile("pre-a.mp4", "视频".getBytes(StandardCharsets.UTF_8));
        server.putFile("pre-b.mp3", "音频".getBytes(StandardCharsets.UTF_8));
        // 请求里的第一个地址在服务器上没有（404），不留缓存
        String[] urls = {server.fileUrl("pre-a.mp4"), server.fileUrl("pre-b.mp3"), server.fileUrl("pre-none.mp3")};
        // The missing URL comes first in the list, so the test also shows that its failure does
        // not stop the two later downloads.
        String request = "{\"type\":1,\"urlList\":[\"" + urls[2] + "\",\"" + urls[0] + "\",\"" + urls[1] + "\"]}";
        // Cached files live under cache subdirectory "1", named by GameServer.md5 of their URL.
        File b = new File(activity.getCacheDir(), "1/" + GameServer.md5(urls[1]));
        Script.request("preDownload", request);
        // Polls up to 50 times; each idle(100) is two 100 ms steps, until the last file in the
        // list exists.
        for (int i = 0; i < 50 && !b.exists(); i++) {
            Script.idle(100);
        }
        assertEquals("视频", new String(Files.readAllBytes(new File(activity.getCacheDir(),
                "1/" + GameServer.md5(urls[0])).toPath()), StandardCharsets.UTF_8));
        assertEquals("音频", new String(Files.readAllBytes(b.toPath()), StandardCharsets.UTF_8));

        Script.request("preDownload", request);
        Script.idle(500);
        // One request per existing file across both calls: the second call skips URLs that are
        // already cached.
        assertEquals(1, server.requests("/files/pre-a.mp4").size());
        assertEquals(1, server.requests("/files/pre-b.mp3").size());
        assertFalse(new File(activity.getCacheDir(), "1/" + GameServer.md5(urls[2])).exists());
        // The missing file left no cache, so the second call asks the server for it again, giving
        // two requests.
        assertEquals(2, server.requests("/files/pre-none.mp3").size());
    }

    @Test
    public void utilitiesGiveDefaultsAndNestedFields() {
        // The default "d" is returned when the key is absent.
        assertEquals("d", CollectionUtil.get(Collections.singletonMap("a", "1"), "b", "d"));
        // "a.b" is a dotted path into nested objects, and the value is converted to the requested
        // type.
        assertEquals(Integer.valueOf(7), GsonUtil.getFromJsonStr("{\"a\":{\"b\":7}}", "a.b", Integer.class, 0));
        assertEquals("x y", GsonUtil.getFromJsonStr("{\"a\":{\"b\":\"x y\"}}", "a.b", String.class, "d"));
    }
}

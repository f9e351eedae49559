/*
 * Drives the login user interface on the game screen against the in-process GameServer. A login
 * script request adds a full-screen overlay to the decor view, and the agreement checkbox must be
 * ticked before either login button does anything. Phone login opens a dialog: sending a code
 * makes the server record a captcha, which lastCaptcha reads back. Submitting that captcha replies
 * to the script with the user's uid and token, stores the user, and removes the overlay. WeChat
 * login is tested by swapping a proxy client into WxSNS by reflection and feeding results through
 * WXEntryActivity. Phone binding needs a stored user; the anti-cheat token is requested
 * separately.
 */
package org.cocos2dx.javascript.jsb.commandin.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvavia.bombcat.R;
import com.talvavia.bombcats.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mmkv.MMKV;
import com.tendcloud.tenddata.TalkingDataSDK;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.Script;
import org.cocos2dx.javascript.TestActivity;
import org.cocos2dx.javascript.base.KVProvider;
import org.cocos2dx.javascript.base.UserInfoProvider;
import org.cocos2dx.javascript.common.webview.WebViewActivity;
import org.cocos2dx.javascript.jsb.bean.LoginResult;
import org.cocos2dx.javascript.jsb.bean.UserInfo;
import org.cocos2dx.javascript.jsb.commandin.login.wx.WxSNS;
import org.cocos2dx.javascript.network.BCNetWorkApi;
import org.cocos2dx.javascript.server.GameServer;
import org.cocos2dx.javascript.stat.TdInst;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 登录浮层、手机号登录、微信登录、绑定手机号、易盾 token。
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Local backend restarted for each test; its records of captchas, users and requests back most
     * assertions.
     */
    private GameServer server;

    @Before
    public void setUp() {
        server = GameServer.start();
        Script.clear();
        // 已同意隐私协议：应用启动时做的 SDK 初始化
        KVProvider.getInst().putV("_KEY_AGREE_PRIVACY_", "1");
        // Runs the SDK setup that startup performs after the agreement flag is set, so the login
        // and statistics code finds its SDKs ready.
        BombApplication.app.initSdkAfterPrivacy();
        // Each test starts with no stored user; the bind test relies on this for its case where
        // nothing is sent.
        UserInfoProvider.getInst().delete();
    }

    /**
     * Returns null if the login request did not put the overlay on the activity.
     */
    private static View overlayOn(Activity activity) {
        Script.request("login", "{}");
        return activity.findViewById(R.id.layout_login_view);
    }

    /**
     * Controls live either in a dialog or in the overlay view, so both are accepted; after the
     * click it idles 500 ms so posted work and network replies can settle.
     */
    private static void click(Object window, int id) {
        View view = window instanceof Dialog ? ((Dialog) window).findViewById(id) : ((View) window).findViewById(id);
        view.performClick();
        Script.idle(500);
    }

    /**
     * Both fields are overwritten each time, so an empty string clears a field left over from an
     * earlier case.
     */
    private static void type(Dialog dialog, String phone, String code) {
        ((EditText) dialog.findViewById(R.id.edt_phone)).setText(phone);
        ((EditText) dialog.findViewById(R.id.edt_code)).setText(code);
    }

    @Test
    public void loginOverlayCoversGameScreenWithAgreementAndPages() {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        View overlay = overlayOn(game);
        assertNotNull(overlay);
        // The overlay is a direct child of the decor view and has height -1, which is
        // MATCH_PARENT, so it covers the whole game screen.
        assertEquals(game.getWindow().getDecorView(), overlay.getParent());
        assertEquals(-1, overlay.getLayoutParams().height);

        // 未勾选协议：两种登录都只提示
        click(overlay, R.id.img_login_phone);
        assertEquals(game.getString(R.string.privacy_policy_tip), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(overlay, R.id.img_login_wx);
        assertEquals(game.getString(R.string.privacy_policy_tip), ShadowToast.getTextOfLatestToast());
        // No dialog was opened by either refused click.
        assertNull(ShadowDialog.getLatestDialog());

        View check = overlay.findViewById(R.id.img_check);
        click(overlay, R.id.img_check);
        // Clicking the checkbox selects it, and clicking the agreement text toggles the same state
        // back, so both act as one switch.
        assertTrue(check.isSelected());
        click(overlay, R.id.tv_read);
        assertFalse(check.isSelected());

        // Each agreement link starts WebViewActivity and passes the page name as the title extra.
        click(overlay, R.id.tv_web_page_1);
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(game.getString(R.string.user_protocol), page.getStringExtra("title"));
        click(overlay, R.id.tv_web_page_2);
        page = shadowOf(game).getNextStartedActivity();
        assertEquals(game.getString(R.string.privacy_policy), page.getStringExtra("title"));
    }

    @Test
    public void loginFromTestActivityOpensGameScreenThenOverlay() throws Exception {
        // The test screen's button shows a toast and starts the game screen; the game is built
        // from that started intent so it receives the same extras.
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        test.findViewById(R.id.btn_show_login).performClick();
        Script.idle(200);
        assertEquals("2秒后显示登录按钮", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(test).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        AppActivity game = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        // The overlay is absent right after start and appears only once 2000 ms have passed.
        assertNull(game.findViewById(R.id.layout_login_view));
        Script.idle(2000);
        View overlay = game.findViewById(R.id.layout_login_view);
        assertNotNull(overlay);

        // 登录成功后移除游戏页面上的浮层
        click(overlay, R.id.img_check);
        click(overlay, R.id.img_login_phone);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String phone = "13800138002";
        // The code is requested with an empty code field first; only then does the server hold a
        // captcha to type in.
        type(dialog, phone, "");
        click(dialog, R.id.tv_send_verify_code);
        type(dialog, phone, server.lastCaptcha(phone));
        click(dialog, R.id.btn_login_phone);
        Script.idle(1000);
        assertEquals(200, Script.lastResponse().getInt("code"));
        assertNull(game.findViewById(R.id.layout_login_view));
    }

    @Test
    public void phoneLoginRefusesBadInput() {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        View overlay = overlayOn(game);
        click(overlay, R.id.img_check);
        click(overlay, R.id.img_login_phone);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each case expects the same toast from both the send and the login buttons: an empty
        // phone and a 10-digit phone.
        String[][] cases = {{"", "", "请输入手机号"}, {"1380013800", "", "请输入正确的手机号！"}};
        for (String[] c : cases) {
            type(dialog, c[0], c[1]);
            ShadowToast.reset();
            click(dialog, R.id.tv_send_verify_code);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            click(dialog, R.id.btn_login_phone);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // A valid 11-digit phone without a code is refused before any captcha request for that
        // number is made, and the dialog stays open.
        type(dialog, "13800138001", "");
        click(dialog, R.id.btn_login_phone);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests("/login/get_captcha").stream().noneMatch(r -> "13800138001".equals(r.field("phone"))));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void phoneLoginWithServerCode() throws Exception {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        View overlay = overlayOn(game);
        click(overlay, R.id.img_check);
        click(overlay, R.id.img_login_phone);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String phone = "13800138000";
        type(dialog, phone, "");

        click(dialog, R.id.tv_send_verify_code);
        String captcha = server.lastCaptcha(phone);
        assertNotNull(captcha);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        TextView send = dialog.findViewById(R.id.tv_send_verify_code);
        // The countdown starts at 60; 59 is accepted in case one tick has already passed.
        assertTrue(send.getText().toString().matches("(60|59)秒后重新获取"));
        click(dialog, R.id.tv_send_verify_code);
        // A second click during the countdown sends no new captcha request.
        assertEquals(1, server.requests("/login/get_captcha").stream().filter(r -> phone.equals(r.field("phone"))).count());
        // RxJava 的周期任务按真实时钟校正，模拟时钟下间隔逐次拉长，故多推进一些
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        // Once the countdown has run out, the button shows its original label again.
        assertEquals(game.getString(R.string.label_verify_code), send.getText().toString());

        // 错误的验证码：连点两下只登录一次，回复失败，弹窗留着
        type(dialog, phone, captcha.equals("000000") ? "111111" : "000000");
        // A raw click with no idling followed by a normal click: only one response shows the
        // second submit is ignored while the first is in flight.
        dialog.findViewById(R.id.btn_login_phone).performClick();
        click(dialog, R.id.btn_login_phone);
        Script.idle(1000);
        assertEquals(1, Script.responses().size());
        JSONObject failed = Script.lastResponse();
        assertEquals(100, failed.getInt("code"));
        assertEquals("验证码错误", failed.getString("message"));
        assertTrue(dialog.isShowing());
        assertNotNull(game.findViewById(R.id.layout_login_view));

        // Recorded before the successful login so the wait below targets the bind request that
        // login triggers.
        int boundBefore = server.requests("/user/bind_roas_info").size();
        type(dialog, phone, captcha);
        dialog.findViewById(R.id.btn_login_phone).performClick();
        click(dialog, R.id.btn_login_phone);
        Script.idle(1000);
        // Two responses and two login requests in total, one failed and one successful, so the
        // double click was collapsed again.
        assertEquals(2, Script.responses().size());
        assertEquals(2, server.requests("/login/phone_login").stream().filter(r -> phone.equals(r.field("phone"))).count());
        GameServer.User user = server.userByPhone(phone);
        JSONObject params = Script.lastResponse().getJSONObject("params");
        assertEquals(200, Script.lastResponse().getInt("code"));
        // Type 1 marks a phone login; WeChat replies use 2.
        assertEquals(1, params.getInt("type"));
        assertEquals(user.uid, params.getLong("uid"));
        assertEquals(user.token, params.getString("token"));
        assertEquals(user.sidNew, params.getString("sid_new"));
        assertEquals(user.token, UserInfoProvider.getInst().get().token);
        // The current user is also kept in MMKV under this key as a string that contains the
        // token.
        assertTrue(MMKV.defaultMMKV().getString("_CURRENT_USER_", "").contains(user.token));
        assertNull(game.findViewById(R.id.layout_login_view));
        assertFalse(dialog.isShowing());
        // 登录带上易盾 token
        String antiCheat = server.lastRequest("/login/phone_login").field("anti_cheat_token");
        assertTrue(antiCheat != null && !antiCheat.isEmpty());

        // TalkingData 登录并绑定设备 id；同一个 id 绑定完成后不再发送
        assertEquals(String.valueOf(user.uid), TalkingDataSDK.getLoginAccountId());
        // Waits up to 3000 ms for a bind request beyond the count recorded before login.
        GameServer.Request bind = server.awaitRequest("/user/bind_roas_info", boundBefore + 1, 3000);
        assertEquals(TalkingDataSDK.getDeviceId(BombApplication.app), bind.field("tdid"));
        Script.idle(500);
        int binds = server.requests("/user/bind_roas_info").size();
        // Logging in again with the same uid must not send another bind request.
        TdInst.onLogin(user.uid);
        Script.idle(500);
        assertEquals(binds, server.requests("/user/bind_roas_info").size());
    }

    @Test
    public void wechatLoginThroughResultActivity() throws Exception {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        View overlay = overlayOn(game);
        click(overlay, R.id.img_check);
        click(overlay, R.id.img_login_wx);
        // With the client WxSNS normally holds, the button only shows the not-installed toast.
        assertEquals(game.getString(R.string.no_install_WX), ShadowToast.getTextOfLatestToast());

        // 装了微信时的 SDK 客户端：记下发出的请求，把回调页收到的结果交给它
        List<Object> sent = new ArrayList<>();
        // A dynamic proxy stands in for the client: sendReq records the request, handleIntent
        // builds an auth response from the intent extras and passes it to the handler, and every
        // other method returns true, 0 or null by its return type.
        IWXAPI installed = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class}, (p, m, args) -> {
            switch (m.getName()) {
                case "sendReq":
                    sent.add(args[0]);
                    return true;
                case "handleIntent":
                    ((IWXAPIEventHandler) args[1]).onResp(new SendAuth.Resp(((Intent) args[0]).getExtras()));
                    return true;
                default:
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null;
            }
        });
        // The private api field is swapped by reflection and restored in finally, so later tests
        // get the real client even if an assertion fails.
        Field api = WxSNS.class.getDeclaredField("api");
        api.setAccessible(true);
        Object real = api.get(WxSNS.getInstance());
        api.set(WxSNS.getInstance(), installed);
        try {
            click(overlay, R.id.img_login_wx);
            assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);

            // 取消授权不登录，之后的授权仍能完成这次登录
            for (int errCode : new int[]{BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_OK}) {
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = errCode;
                // A unique code per round lets the login request be matched to this round's
                // response.
                resp.code = "wx-code-" + System.nanoTime();
                Bundle bundle = new Bundle();
                resp.toBundle(bundle);
                // The entry activity is only created; it passes its intent to the client and must
                // finish itself right away.
                Activity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(bundle)).create().get();
                assertTrue(entry.isFinishing());
                Script.idle(1500);
                GameServer.Request login = server.lastRequest("/login/wx_third_party_login");
                // A login request carrying this round's code must exist exactly when the response
                // is ERR_OK; after a cancel there is either no request or an older code.
                assertEquals(errCode == BaseResp.ErrCode.ERR_OK, login != null && resp.code.equals(login.field("code")));
            }
        } finally {
            api.set(WxSNS.getInstance(), real);
        }
        JSONObject params = Script.lastResponse().getJSONObject("params");
        // Type 2 marks a WeChat login.
        assertEquals(2, params.getInt("type"));
        GameServer.User user = server.userByToken(params.getString("token"));
        assertEquals(user.uid, params.getLong("uid"));
        assertEquals(user.token, UserInfoProvider.getInst().get().token);
        assertEquals(game.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertNull(game.findViewById(R.id.layout_login_view));
    }

    @Test
    public void bindPhoneWithStoredUser() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        Script.request("bindPhone", "{}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The code field is set to 1 so only the phone check can fail in these cases.
        String[][] cases = {{"", "请输入手机号"}, {"137000", "请输入正确的手机号！"}};
        for (String[] c : cases) {
            type(dialog, c[0], "1");
            click(dialog, R.id.tv_send_verify_code);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            click(dialog, R.id.btn_bind_phone);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        type(dialog, "13700001234", "");
        click(dialog, R.id.btn_bind_phone);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // 没有登录的用户：什么也不发
        type(dialog, "13700001234", "123456");
        click(dialog, R.id.btn_bind_phone);
        // With no stored user the bind request is never sent.
        assertTrue(server.requests("/user/bind_phone").isEmpty());

        // 服务端登录一个用户并保存
        String account = "13600001234";
        // Creates a server-side user straight through the network API; a code must be requested
        // first so lastCaptcha has one to return.
        BCNetWorkApi.getAccountService().sendVerifyCode(account).blockingFirst();
        LoginResult login = BCNetWorkApi.getAccountService().phoneLogin(account, server.lastCaptcha(account), "1", "d", "official", "t").blockingFirst().data;
        UserInfo userInfo = new UserInfo();
        userInfo.uid = login.uid;
        userInfo.token = login.token;
        // Only uid and token are stored, which is what the bind dialog reads.
        UserInfoProvider.getInst().put(userInfo);

        String phone = "13700001234";
        type(dialog, phone, "");
        click(dialog, R.id.tv_send_verify_code);
        type(dialog, phone, server.lastCaptcha(phone));
        click(dialog, R.id.btn_bind_phone);
        Script.idle(1000);
        // The stored token is sent as the authorization header with no prefix.
        assertEquals(login.token, server.lastRequest("/user/bind_phone").header("authorization"));
        assertEquals(phone, server.userByToken(login.token).phone);
        JSONObject response = Script.lastResponse();
        assertEquals(200, response.getInt("code"));
        assertEquals(phone, response.getJSONObject("params").getString("phone"));
        assertFalse(dialog.isShowing());

        // 关闭不回复
        int responses = Script.responses().size();
        Script.request("bindPhone", "{}");
        Dialog again = ShadowDialog.getLatestDialog();
        click(again, R.id.img_close);
        assertFalse(again.isShowing());
        // Closing the dialog dismisses it without sending any response to the script.
        assertEquals(responses, Script.responses().size());
    }

    @Test
    public void getMobSecToken() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        Script.request("getMobSecToken", "{}");
        // The response is read without idling, so the token reply must arrive while the request
        // call is handled.
        JSONObject response = Script.lastResponse();
        assertEquals(200, response.getInt("code"));
        assertFalse(response.getJSONObject("params").getString("mobSecToken").isEmpty());
    }
}

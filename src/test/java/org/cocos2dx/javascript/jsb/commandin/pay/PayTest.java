/*
 * Robolectric tests for the game's "pay" script command. Each test starts GameServer, clears
 * Script and launches AppActivity. It then sends requests through Script and checks the replies,
 * the orders the server recorded, toasts and log lines. The Alipay path (type 1) is checked
 * unpaid, paid and with a wrong signing key. The WeChat path (type 2) uses WeChatApp to report an
 * installed app and capture the PayReq, then feeds results through WXPayEntryActivity.onResp.
 * Replies are counted across the whole test, so answer and assertFail take the expected total
 * number of replies, not an index.
 */
package org.cocos2dx.javascript.jsb.commandin.pay;

import com.alipay.sdk.app.PaidPayTask;
import com.talvavia.bombcat.R;
import com.talvavia.bombcats.wxapi.WXPayEntryActivity;
import com.talvavia.network.base.SignKeyProvider;
import com.talvavia.network.utils.SignUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Script;
import org.cocos2dx.javascript.server.GameServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Kept so tests can read the orders and requests the server recorded.
     */
    private GameServer server;
    private ActivityController<AppActivity> game;

    @Before
    public void setUp() {
        server = GameServer.start();
        // The reply counts asserted below start from one, so no reply may be left over from an
        // earlier test.
        Script.clear();
        game = Robolectric.buildActivity(AppActivity.class).setup();
        // Advances the looper so the activity's startup work runs before the first request.
        Script.idle(300);
    }

    @After
    public void tearDown() {
        // Undoes the PaidPayTask.paid() call in aliPay, which runs before the unpaid request in
        // aliPay expects the unpaid state.
        PaidPayTask.unpaid();
        game.pause().stop().destroy();
    }

    /** 支付宝：下单后以订单串调起支付；未支付答“用户取消支付”，已支付答 goodsId 并提示，下单失败答服务端的消息 */
    @Test
    public void aliPay() throws Exception {
        // The size before the request is the index where the new order is read, which relies on
        // orders being appended.
        int orders = server.orders.size();
        Script.request("pay", "{\"type\":1,\"goodsId\":1001}");
        // While PaidPayTask is unpaid, the first reply is failure code 100 with "user cancelled
        // payment".
        assertFail(1, "用户取消支付");
        GameServer.Order order = server.orders.get(orders);
        assertEquals("ali", order.type);
        assertEquals("1001", order.goodsId);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PayTask");
        // The newest PayTask log line must carry the order's paramStr, showing the order string
        // was handed to payV2 unchanged.
        assertEquals("payV2: " + order.paramStr, logs.get(logs.size() - 1).msg);

        // From here payment succeeds, so the second reply is code 200 and echoes goodsId as a
        // number.
        PaidPayTask.paid();
        Script.request("pay", "{\"type\":1,\"goodsId\":1002}");
        JSONObject answer = answer(2);
        assertEquals(200, answer.getInt("code"));
        assertEquals(1002, answer.getJSONObject("params").getLong("goodsId"));
        assertEquals(string(R.string.pay_success), ShadowToast.getTextOfLatestToast());

        SignKeyProvider key = SignUtil.signKeyProvider;
        // signKeyProvider is static, so the finally block restores it even when an assertion
        // throws; otherwise later tests would sign with the wrong key.
        SignUtil.signKeyProvider = () -> "wrong-key";
        try {
            Script.request("pay", "{\"type\":1,\"goodsId\":1003}");
            assertFail(3, "签名错误");
            // Type 2 gets the same signature error as reply 4, without WeChatApp installed.
            Script.request("pay", "{\"type\":2,\"goodsId\":1003}");
            assertFail(4, "签名错误");
        } finally {
            SignUtil.signKeyProvider = key;
        }
    }

    /** 微信：下单后以 client_params 调起支付（无微信只提示）；支付结果经 WXPayEntryActivity 答 {prepareId, goodsId} 或失败 */
    @Test
    public void wxPay() throws Exception {
        // With no WeChatApp installed, an order is still created, but the only visible result is a
        // toast and the script gets no reply.
        Script.request("pay", "{\"type\":2,\"goodsId\":2001}");
        String noWx = string(R.string.no_install_WX);
        waitFor(() -> noWx.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2001", server.lastRequest("/order/create_wx_pay").field("goods_id"));
        assertEquals(0, Script.responses().size());

        // From here isWXAppInstalled answers true and sendReq only records the request; the
        // finally block puts the original api back.
        WeChatApp weChat = WeChatApp.install();
        try {
            Script.request("pay", "{\"type\":2,\"goodsId\":2002}");
            waitFor(() -> weChat.sent.size() == 1);
            PayReq req = (PayReq) weChat.sent.get(0);
            assertEquals(server.orders.get(server.orders.size() - 1).prepayId, req.prepayId);
            assertEquals("Sign=WXPay", req.packageValue);
            // The request's sign must equal GameServer.wxPaySign over these six fields under their
            // lower-case names.
            Map<String, String> signed = new HashMap<>();
            signed.put("appid", req.appId);
            signed.put("partnerid", req.partnerId);
            signed.put("prepayid", req.prepayId);
            signed.put("package", req.packageValue);
            signed.put("noncestr", req.nonceStr);
            signed.put("timestamp", req.timeStamp);
            assertEquals(GameServer.wxPaySign(signed), req.sign);

            // The activity is only created, and onResp is called on it directly to deliver each
            // result.
            WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
            // errCode 0 is success; the reply carries the prepayId under the key prepareId.
            result.onResp(payResp(0, req.prepayId));
            JSONObject answer = answer(1);
            assertEquals(200, answer.getInt("code"));
            assertEquals(req.prepayId, answer.getJSONObject("params").getString("prepareId"));
            assertEquals(2002, answer.getJSONObject("params").getLong("goodsId"));
            assertEquals(string(R.string.pay_success), ShadowToast.getTextOfLatestToast());
            // 结果只交付一次
            result.onResp(payResp(0, req.prepayId));
            // Gives a duplicate success result time to produce a reply; the count staying at 1
            // shows it was dropped.
            Script.idle(500);
            assertEquals(1, Script.responses().size());

            Script.request("pay", "{\"type\":2,\"goodsId\":2003}");
            waitFor(() -> weChat.sent.size() == 2);
            // errCode -2 with no prepayId yields failure 100 "user cancelled payment" as the
            // second reply.
            result.onResp(payResp(-2, null));
            assertFail(2, "用户取消支付");
        } finally {
            weChat.uninstall();
        }
    }

    /** 支付结果在 WXPayEntryActivity 在前时送达：回复排在游戏页面的 GL 线程上执行，不在当前线程 */
    @Test
    public void wxPayResultReachesScriptOnGameGlThread() throws Exception {
        WeChatApp weChat = WeChatApp.install();
        // Released only by countDown, so a task waiting on it holds the game's GL thread and
        // anything queued behind it.
        CountDownLatch glBlocked = new CountDownLatch(1);
        try {
            Script.request("pay", "{\"type\":2,\"goodsId\":2004}");
            waitFor(() -> weChat.sent.size() == 1);
            // Blocks the GL thread; the finally block also counts down so a failed assertion
            // cannot leave it blocked.
            game.get().runOnGLThread(() -> {
                try {
                    glBlocked.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
            result.onResp(payResp(0, ((PayReq) weChat.sent.get(0)).prepayId));
            Script.idle(300);
            // No reply while the GL thread is blocked shows onResp did not answer on the calling
            // thread.
            assertEquals(0, Script.responses().size());
            glBlocked.countDown();
            // Once released, the queued reply arrives as the first response.
            assertEquals(200, answer(1).getInt("code"));
        } finally {
            glBlocked.countDown();
            weChat.uninstall();
        }
    }

    /**
     * Sets only errCode and prepayId, the two fields these tests feed to onResp.
     */
    private static PayResp payResp(int errCode, String prepayId) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = prepayId;
        return resp;
    }

    /** 推进 Looper，直到条件成立（最多约 10 秒） */
    public static void waitFor(BooleanSupplier condition) {
        // Stops early once the condition holds, otherwise after 100 rounds of Script.idle(400).
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Script.idle(400);
        }
        // Rechecked after the loop so the test fails when the condition never held.
        assertTrue(condition.getAsBoolean());
    }

    /** 等到脚本收到第 count 条回复，返回它 */
    public static JSONObject answer(int count) {
        waitFor(() -> Script.responses().size() >= count);
        // Exact equality catches an extra reply, for example a duplicate delivery giving 2 when 1
        // is expected.
        assertEquals(count, Script.responses().size());
        return Script.lastResponse();
    }

    public static void assertFail(int count, String message) throws Exception {
        JSONObject answer = answer(count);
        // Failure replies carry code 100 and a message; success replies carry 200 and params.
        assertEquals(100, answer.getInt("code"));
        assertEquals(message, answer.getString("message"));
    }

    public static String string(int id) {
        // Resolves the text from the app's resources so assertions follow the current strings.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}

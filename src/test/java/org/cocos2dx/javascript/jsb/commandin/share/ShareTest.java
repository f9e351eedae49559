/*
 * Robolectric tests of the share-related script commands against a live AppActivity. They cover
 * snapshotShare (a screenshot combined with a QR code, saved as PNG, then a share dialog), the
 * dialog's buttons, a share started from TestActivity, inviteWechatFriend with a cover image
 * served by a local GameServer, and launchMiniProgram. In launchMiniProgram a fake WeChat from
 * WeChatApp records the request, and the reply arrives through WXEntryActivity. Each test starts
 * the server, clears Script and any leftover one-shot screenshot callbacks, and builds a new
 * AppActivity, which tearDown destroys. The numbers passed to answer and assertFail go up by one
 * for each request in a test that is expected to get a reply.
 */
package org.cocos2dx.javascript.jsb.commandin.share;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.talvavia.bombcat.R;
import com.talvavia.bombcats.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Script;
import org.cocos2dx.javascript.TestActivity;
import org.cocos2dx.javascript.jsb.JavascriptMessageHandler;
import org.cocos2dx.javascript.jsb.commandin.pay.WeChatApp;
import org.cocos2dx.javascript.server.GameServer;
import org.cocos2dx.lib.Cocos2dxRendererOneShotCallbackInst;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.cocos2dx.javascript.jsb.commandin.pay.PayTest.answer;
import static org.cocos2dx.javascript.jsb.commandin.pay.PayTest.assertFail;
import static org.cocos2dx.javascript.jsb.commandin.pay.PayTest.string;
import static org.cocos2dx.javascript.jsb.commandin.pay.PayTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Robolectric render real pixels, which snapshotShare needs in order to
 * decode the QR code from the saved PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    /**
     * The payload the QR code must carry; snapshotShare reads it back out of the saved image.
     */
    private static final String LINK = "https://game.example/s?u=1";

    private GameServer server;
    private ActivityController<AppActivity> game;

    @Before
    public void setUp() {
        server = GameServer.start();
        Script.clear();
        // 上个测试的游戏页面在下一帧之前就已关闭时，截图回调还留着
        Cocos2dxRendererOneShotCallbackInst.getInst().clear();
        game = Robolectric.buildActivity(AppActivity.class).setup();
        // Gives the freshly built game page time to settle before the first request.
        Script.idle(300);
    }

    @After
    public void tearDown() {
        // Destroying the game page stops its activity from running into the next test.
        game.pause().stop().destroy();
    }

    /** 游戏页面截图分享：截图拼上二维码存成 PNG，弹出分享框；保存到手机答成功 */
    @Test
    public void snapshotShare() throws Exception {
        Script.request("snapshotShare", "{\"qrCodeLink\":\"\"}");
        // An empty qrCodeLink fails at once as the first reply, before any dialog opens.
        assertFail(1, "二维码链接为空");

        ShareGameCommandIn.ShareDialog dialog = openShareDialog();
        File png = newestPng();
        Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
        // The saved PNG is exactly the size of the system display, so the QR code is drawn into
        // the screenshot rather than added around it.
        assertEquals(Resources.getSystem().getDisplayMetrics().widthPixels, bitmap.getWidth());
        assertEquals(Resources.getSystem().getDisplayMetrics().heightPixels, bitmap.getHeight());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // TRY_HARDER makes ZXing search the whole full-screen image. The decoded text must equal
        // LINK exactly.
        assertEquals(LINK, new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText());

        dialog.findViewById(R.id.layout_action_save).performClick();
        assertFalse(dialog.isShowing());
        // Saving closes the dialog and answers 200 as the second reply, after the failure at reply
        // 1.
        assertEquals(200, answer(2).getInt("code"));
        assertEquals(string(R.string.save_success), ShadowToast.getTextOfLatestToast());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The most recent broadcast carries the file URI of the same PNG that was checked above.
        assertEquals(Uri.fromFile(png), broadcasts.get(broadcasts.size() - 1).getData());
    }

    /** 分享框的按钮：微信好友（无微信提示）、QQ（无 QQ 提示），都关闭分享框；返回与返回键答“用户取消分享” */
    @Test
    public void shareDialogButtons() throws Exception {
        int[] buttons = {R.id.layout_action_wx, R.id.layout_action_qq};
        int[] toasts = {R.string.no_install_WX, R.string.no_install_QQ};
        for (int i = 0; i < buttons.length; i++) {
            Dialog dialog = openShareDialog();
            int shown = ShadowToast.shownToastCount();
            dialog.findViewById(buttons[i]).performClick();
            assertFalse(dialog.isShowing());
            // Each button shows exactly one toast, because neither WeChat nor QQ is installed
            // under Robolectric.
            assertEquals(shown + 1, ShadowToast.shownToastCount());
            assertEquals(string(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        Script.idle(300);
        // Even after idling, neither button has answered the script, so the count stays 0.
        assertEquals(0, Script.responses().size());

        openShareDialog().findViewById(R.id.img_back).performClick();
        // The back image answers 用户取消分享 as reply 1, and the system back key answers the same as
        // reply 2.
        assertFail(1, "用户取消分享");
        openShareDialog().onBackPressed();
        assertFail(2, "用户取消分享");
    }

    /** 从调试页面分享：先打开游戏页面，2 秒后才登记截图回调 */
    @Test
    public void snapshotShareFromTestActivity() throws Exception {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        test.findViewById(R.id.btn_share_bmp).performClick();
        // The debug button starts AppActivity through an intent, and the test builds the second
        // game page from that same intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2秒后截图，请立即打开游戏界面", ShadowToast.getTextOfLatestToast());

        ActivityController<AppActivity> second = Robolectric.buildActivity(AppActivity.class, intent).setup();
        // 不推进时钟，给出帧、截图、弹框留足真实时间：此时还不该截图
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof ShareGameCommandIn.ShareDialog);
        // Script.idle(2000) covers the 2-second delay, after which the share dialog must appear.
        Script.idle(2000);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareGameCommandIn.ShareDialog);
        // 第二个游戏页面的 GL 线程不停就会带进下一个测试，让截图回调执行两次
        second.pause().stop().destroy();
    }

    /** 邀请微信好友：缺链接或封面失败；加载封面时显示加载视图，加载完交给微信（无微信提示）；封面加载失败则失败并移除加载视图 */
    @Test
    public void inviteWechatFriend() throws Exception {
        // The cover image is served by the local GameServer, so the test can check the fetch
        // afterwards.
        String thumb = server.fileUrl("thumb.png");
        Script.request("inviteWechatFriend", "{\"thumbUrl\":\"" + thumb + "\"}");
        // Requests missing webpageUrl or thumbUrl each fail with their own message, as replies 1
        // and 2.
        assertFail(1, "无法分享，不传兼容旧版本微信的链接时，微信分享会报错");
        Script.request("inviteWechatFriend", "{\"webpageUrl\":\"https://game.example\"}");
        assertFail(2, "无法分享，没有消息封面图，用户体验不好");

        invite(thumb);
        // The loading view is added while the cover loads and is removed once the not-installed
        // toast shows.
        assertNotNull(game.get().findViewById(R.id.loading_view));
        String noWx = string(R.string.no_install_WX);
        waitFor(() -> noWx.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(game.get().findViewById(R.id.loading_view));
        // The cover was actually downloaded from the server with status 200.
        assertEquals(200, server.lastRequest("/files/thumb.png").responseStatus);
        // With WeChat missing, a successful load produces only the toast and no new reply, so the
        // count stays 2.
        assertEquals(2, Script.responses().size());

        invite(server.fileUrl("missing.png"));
        assertNotNull(game.get().findViewById(R.id.loading_view));
        // A cover that fails to load answers 加载封面图片失败 as reply 3 and also removes the loading
        // view.
        assertFail(3, "加载封面图片失败");
        assertNull(game.get().findViewById(R.id.loading_view));
    }

    /** 拉起小程序：无微信答“未安装微信”；微信的 WXLaunchMiniProgram.Resp 经 WXEntryActivity 答成功或失败 */
    @Test
    public void launchMiniProgram() throws Exception {
        // appId becomes the request's userName, and envVersion trial maps to
        // MINIPROGRAM_TYPE_PREVIEW, as the asserts below check.
        String params = "{\"appId\":\"gh_123\",\"path\":\"pages/index\",\"envVersion\":\"trial\"}";
        Script.request("launchMiniProgram", params);
        assertFail(1, "未安装微信");

        // Uninstalling in finally stops the fake WeChat from leaking into later tests, which start
        // from the not-installed case.
        WeChatApp weChat = WeChatApp.install();
        try {
            Script.request("launchMiniProgram", params);
            WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) weChat.sent.get(0);
            assertEquals("gh_123", req.userName);
            assertEquals("pages/index", req.path);
            assertEquals(WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW, req.miniprogramType);

            WXEntryActivity result = Robolectric.buildActivity(WXEntryActivity.class).create().get();
            // errCode 0 arrives through WXEntryActivity and answers 200 as reply 2.
            result.onResp(launchResp(0));
            assertEquals(200, answer(2).getInt("code"));

            Script.request("launchMiniProgram", params);
            result.onResp(launchResp(-1));
            // A non-zero errCode fails, with the code appended to the message.
            assertFail(3, "拉起小程序失败：-1");
        } finally {
            weChat.uninstall();
        }
    }

    /**
     * Builds a response carrying only errCode, which is all the reply path in launchMiniProgram
     * reads.
     */
    private static WXLaunchMiniProgram.Resp launchResp(int errCode) {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.errCode = errCode;
        return resp;
    }

    private static void invite(String thumbUrl) {
        // Sends a full message with methodName, callback cb and params straight to
        // JavascriptMessageHandler, instead of going through Script.request.
        JavascriptMessageHandler.onRequest("{\"methodName\":\"inviteWechatFriend\",\"callback\":\"cb\",\"params\":"
                + "{\"webpageUrl\":\"https://game.example\",\"title\":\"来玩\",\"thumbUrl\":\"" + thumbUrl + "\"}}");
    }

    /** 发出截图分享，等到新的分享框弹出 */
    private static ShareGameCommandIn.ShareDialog openShareDialog() {
        // Remembering the previous dialog lets waitFor ignore a share dialog left over from an
        // earlier call.
        Dialog before = ShadowDialog.getLatestDialog();
        Script.request("snapshotShare", "{\"qrCodeLink\":\"" + LINK + "\"}");
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof ShareGameCommandIn.ShareDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (ShareGameCommandIn.ShareDialog) dialog;
    }

    private static File newestPng() {
        File[] files = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // Needs at least one file in the Pictures directory. The >= comparison lets a later file
        // with the same timestamp win.
        File newest = files[0];
        for (File file : files) {
            if (file.lastModified() >= newest.lastModified()) {
                newest = file;
            }
        }
        return newest;
    }
}

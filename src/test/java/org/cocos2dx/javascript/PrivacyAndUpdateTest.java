/*
 * Robolectric tests that drive AppActivity, TestActivity and WebViewActivity against a local
 * GameServer to check the startup flow. setUp pre-stores consent so the game page normally starts
 * without the privacy dialog, and tests that need the dialog revoke consent first. The update
 * tests set the version the server advertises, then follow the update dialog through the download
 * to either an install intent or an error with a retry button. tearDown puts the advertised
 * version back. ShadowDialog is used throughout to find the most recent dialog and to count the
 * dialogs still showing.
 */
package org.cocos2dx.javascript;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvavia.bombcat.R;
import com.tencent.mmkv.MMKV;

import org.cocos2dx.javascript.base.KVProvider;
import org.cocos2dx.javascript.common.webview.WebViewActivity;
import org.cocos2dx.javascript.server.GameServer;
import org.cocos2dx.javascript.version.VersionUpdateDialog;
import org.cocos2dx.javascript.widget.PrivacyDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 隐私弹窗、版本更新、通用网页页面。
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyAndUpdateTest {

    private static final String CHECK_UPDATE = "/config_api/check_update";

    private GameServer server;

    @Before
    public void setUp() {
        server = GameServer.start();
        Script.clear();
        // Writes the agree value directly, with the same key and "1" that PrivacyDialog uses, so
        // AppActivity skips the dialog unless a test revokes consent.
        KVProvider.getInst().putV("_KEY_AGREE_PRIVACY_", "1");
    }

    @After
    public void tearDown() {
        // Puts the advertised version back to 1.0.0, build 1, which sameVersionShowsNothing shows
        // produces no update dialog.
        server.setLatestVersion("1.0.0", 1);
    }

    private static long privacyDialogsShown() {
        // Counts PrivacyDialog instances recorded by ShadowDialog that are still on screen, so
        // dialogs dismissed in earlier steps are ignored.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PrivacyDialog && d.isShowing()).count();
    }

    @Test
    public void privacyDialogAtStartAndAgreeStoresIt() throws Exception {
        PrivacyDialog.cancelAgreePrivacy(BombApplication.app);
        // Baseline count of update checks, so the test can tell whether starting the game added
        // one.
        int checks = server.requests(CHECK_UPDATE).size();
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        // 只能选同意或拒绝
        dialog.onBackPressed();
        // The back key does not close it.
        assertTrue(dialog.isShowing());
        Script.idle(300);
        // No update check is made while consent is pending, so the count stays at the baseline.
        assertEquals(checks, server.requests(CHECK_UPDATE).size());

        dialog.findViewById(R.id.tv_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(PrivacyDialog.isAgreePrivacy(game));
        // KVProvider keeps its entries inside one MMKV string value, so the key name appears in
        // that value once saved.
        assertTrue(MMKV.defaultMMKV().getString("_BOMB_KEY_VALUE_", "").contains("_KEY_AGREE_PRIVACY_"));
        // 同意后检查更新
        assertNotNull(server.awaitRequest(CHECK_UPDATE, checks + 1, 3000));

        // Clears recorded dialogs so the null check below looks only at the second start, which
        // must skip the dialog because consent is now stored.
        ShadowDialog.reset();
        Robolectric.buildActivity(AppActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rejectFinishesEveryActivity() {
        PrivacyDialog.cancelAgreePrivacy(BombApplication.app);
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Presses reject on the dialog shown over the game page.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_reject).performClick();
        // Both activities finish, not only the one hosting the dialog, and consent stays not
        // agreed.
        assertTrue(test.isFinishing());
        assertTrue(game.isFinishing());
        assertFalse(PrivacyDialog.isAgreePrivacy(game));
    }

    @Test
    public void revokePrivacyShowsDialogAgain() {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Because setUp stored consent, no dialog appears at start.
        assertEquals(0, privacyDialogsShown());
        // Revoking while the game page is open clears consent and shows the dialog at once.
        Script.request("revokePrivacy", "{}");
        assertFalse(PrivacyDialog.isAgreePrivacy(game));
        assertEquals(1, privacyDialogsShown());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        assertTrue(PrivacyDialog.isAgreePrivacy(game));

        // 从测试页：先打开游戏页，2 秒后检查
        ShadowDialog.reset();
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        Script.request("revokePrivacy", "{}");
        assertFalse(PrivacyDialog.isAgreePrivacy(test));
        // From the test page, revoking first starts AppActivity instead of showing a dialog on the
        // test page.
        Intent intent = shadowOf(test).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        AppActivity opened = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        long shown = privacyDialogsShown();
        // The dialog appears only after this wait, counted against the number showing before it.
        Script.idle(2000);
        assertEquals(shown + 1, privacyDialogsShown());
        // 弹在新打开的游戏页上
        assertEquals(opened, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        // Advertises version 1.0.1, build 2, above the 1.0.0 build 1 that produces no dialog.
        server.setLatestVersion("1.0.1", 2);
        // Lets the install permission check pass, so a finished download ends in an install
        // intent.
        shadowOf(BombApplication.app.getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity game = controller.get();
        Script.idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VersionUpdateDialog && dialog.isShowing());
        assertEquals("v1.0.1", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());

        dialog.findViewById(R.id.btn_update).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_progress).getVisibility());
        Script.idle(1500);
        // After the download, the bar and the text both read 100 and the dialog has closed itself.
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progress_bar)).getProgress());
        assertEquals("下载中... 100%", ((TextView) dialog.findViewById(R.id.tv_progress)).getText().toString());
        assertFalse(dialog.isShowing());

        // The install intent views the APK through a content URI from the app's FileProvider with
        // read permission granted, and the bytes behind it must equal the served file.
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.talvavia.bombcats.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = game.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(server.getFile("app.apk"), in.readAllBytes());
        }
        // Takes the activity through pause, stop and destroy before the test ends.
        controller.pause().stop().destroy();
    }

    @Test
    public void failedDownloadShowsError() {
        server.setLatestVersion("2.0", 3);
        byte[] apk = server.getFile("app.apk");
        // Removing the file makes the download fail, and the error text shown must contain 404.
        server.putFile("app.apk", null);
        try {
            ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
            Script.idle(1000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.btn_update).performClick();
            Script.idle(1500);
            TextView error = dialog.findViewById(R.id.tv_error);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertTrue(error.getText().toString().contains("404"));
            Button update = dialog.findViewById(R.id.btn_update);
            // After the failure, the button is enabled again and reads retry; the dialog stays
            // open and no install intent is started.
            assertTrue(update.isEnabled());
            assertEquals("重试", update.getText().toString());
            assertTrue(dialog.isShowing());
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
            controller.pause().stop().destroy();
        } finally {
            // Restores the APK whether or not the assertions pass.
            server.putFile("app.apk", apk);
        }
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        server.setLatestVersion("1.0.0", 1);
        int checks = server.requests(CHECK_UPDATE).size();
        // Drops dialogs from earlier tests so only this start is checked.
        ShadowDialog.reset();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        assertNotNull(server.awaitRequest(CHECK_UPDATE, checks + 1, 3000));
        // Waits after the check request so that a dialog, if one were coming, would have time to
        // show.
        Script.idle(500);
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();
    }

    @Test
    public void webViewActivityLoadsPageWithTitleAndBack() {
        String url = server.url("help.html");
        WebViewActivity.launch(BombApplication.app, url);
        Intent intent = shadowOf(BombApplication.app).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        // The page loads exactly the URL passed to launch.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Simulates the page reporting its title, which the header then shows.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "帮助中心");
        assertEquals("帮助中心", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        page.findViewById(R.id.img_back).performClick();
        assertTrue(page.isFinishing());

        // 协议页用固定标题
        WebViewActivity.launchUserProtocol(BombApplication.app);
        // Protocol pages keep their fixed title even when the page reports its own.
        page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(BombApplication.app).getNextStartedActivity()).setup().get();
        web = page.findViewById(R.id.web_view);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "网页标题");
        assertEquals(page.getString(R.string.user_protocol), ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
    }
}

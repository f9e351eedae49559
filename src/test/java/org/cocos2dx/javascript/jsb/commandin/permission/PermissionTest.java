/*
 * Robolectric tests that send permission and safe-area commands through Script to a running
 * AppActivity and check Script.lastResponse. Permissions are granted on the application shadow.
 * System answers are delivered by calling onRequestPermissionsResult with the request code the
 * activity shadow recorded. The safe-area test pushes a display cutout into the window's insets
 * controller. Success replies carry code 200 and params, failures code 100.
 */
package org.cocos2dx.javascript.jsb.commandin.permission;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewRootImpl;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * 游戏页面上的权限命令：检查、申请（已授予时立即回复，否则等系统结果）、打开本应用的设置页；
 * 以及安全区（有刘海时回复 {top, bottom}）。
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private ActivityController<AppActivity> game;
    private AppActivity activity;

    @Before
    public void setUp() {
        GameServer.start();
        Script.clear();
        game = Robolectric.buildActivity(AppActivity.class).setup();
        activity = game.get();
        Script.idle(200);
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
    }

    @Test
    public void checkPermissionAnswersRecordAndCamera() throws Exception {
        // Before any grant, the test expects record false and camera true.
        Script.request("checkPermission", "{}");
        JSONObject params = ok();
        assertFalse(params.getBoolean("record"));
        assertTrue(params.getBoolean("camera"));
        // Granting RECORD_AUDIO on the application shadow turns record true on the next check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        Script.request("checkPermission", "{}");
        assertTrue(ok().getBoolean("record"));
    }

    @Test
    public void requestPermissionAnswersAtOnceOrAfterTheSystemAnswer() throws Exception {
        Script.request("requestPermission", "{\"permission\":\"camera\"}");
        // An ungranted permission gets no reply yet; the command waits for the system result.
        assertTrue(Script.responses().isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        // Uses the recorded request code and permissions so the answer matches the pending
        // request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Script.idle(200);
        assertTrue(ok().getBoolean("granted"));

        Script.request("requestPermission", "{\"permission\":\"record\"}");
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Script.idle(200);
        // Denial is failure code 100 that still carries params.granted false, so ok() cannot be
        // used here.
        JSONObject response = Script.lastResponse();
        assertEquals(100, response.getInt("code"));
        assertFalse(response.getJSONObject("params").getBoolean("granted"));

        // Once granted, the reply comes at once with no system request to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        Script.request("requestPermission", "{\"permission\":\"record\"}");
        assertTrue(ok().getBoolean("granted"));

        Script.request("requestPermission", "{\"permission\":\"location\"}");
        // Unknown names fail with a message that names the permission.
        assertEquals("Unknown permission: location", Script.lastResponse().getString("message"));
    }

    @Test
    public void openSettingsOpensThisAppsDetailsPage() throws Exception {
        Script.request("openSettings", "{}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data Uri must name this app's package so the details page opened is this app's.
        assertEquals(Uri.fromParts("package", "com.talvavia.bombcats", null), intent.getData());
        ok();
    }

    @Test
    public void safeAreaTopIsTheLargerOfCutoutAndStatusBar() throws Exception {
        Resources res = activity.getResources();
        int statusBar = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
        // Guards the last case, where a cutout of 10 must lose to the status bar.
        assertTrue(statusBar > 10);
        // 没有刘海：不回复
        Script.request("safeArea", "{}");
        // Without a cutout the command sends no reply at all.
        assertTrue(Script.responses().isEmpty());

        // For example, with a status bar of 63 the cutout is 103, so top is 103 and bottom 0.
        setCutoutHeight(statusBar + 40);
        Script.request("safeArea", "{}");
        JSONObject params = ok();
        assertEquals(statusBar + 40, params.getInt("top"));
        assertEquals(0, params.getInt("bottom"));

        // A cutout of 10 is shorter than the status bar, so top falls back to the status bar
        // height.
        setCutoutHeight(10);
        Script.request("safeArea", "{}");
        assertEquals(statusBar, ok().getInt("top"));
    }

    /** 给窗口一个顶部的显示屏缺口 */
    private void setCutoutHeight(int height) {
        View decor = activity.getWindow().getDecorView();
        ViewRootImpl root = decor.getViewRootImpl();
        // Copies the current state so other insets stay, then changes only the display frame and
        // the cutout.
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        state.setDisplayFrame(new Rect(0, 0, decor.getWidth(), decor.getHeight()));
        // Top inset equal to height, with a bounding rect from x 100 to 220 along the top edge.
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, height, 0, 0), null, new Rect(100, 0, 220, height), null, null));
        root.getInsetsController().onStateChanged(state);
        // Lets the inset change be dispatched before the next request.
        Script.idle(200);
    }

    private static JSONObject ok() throws Exception {
        JSONObject response = Script.lastResponse();
        // Passing the reply as the assertion message prints the whole reply when the code isn't
        // 200.
        assertEquals(response.toString(), 200, response.getInt("code"));
        return response.getJSONObject("params");
    }
}

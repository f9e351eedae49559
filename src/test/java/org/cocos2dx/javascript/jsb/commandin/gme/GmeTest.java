/*
 * Checks the GME voice commands that scripts call through the bridge, and the SDK events that
 * travel back to the script. ask sends one command after clearing earlier traffic; answer asserts
 * its reply code, 200 for success and 100 for failure. The SDK's Simulate methods inject room
 * events, which the native side polls and forwards to the script as gmeEvent requests; events
 * collects them by code. GME state is static and outlives a single test, so setUp resets both the
 * command layer and the SDK. gmeInit only succeeds once a game activity exists, which is why most
 * tests call openGame first.
 */
package org.cocos2dx.javascript.jsb.commandin.gme;

import com.gme.TMG.ITMGContext;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Script;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * GME 语音：脚本经 JavascriptMessageHandler 调用 gme* 命令，SDK 事件经轮询到达脚本。
 */
@RunWith(RobolectricTestRunner.class)
public class GmeTest {
    /**
     * Shared init parameters; the second test passes the same app id and open id straight to the
     * SDK so the two setups agree.
     */
    private static final String INIT = "{\"sdkAppId\":\"1400\",\"openId\":\"u1\"}";
    /**
     * Stays null until openGame runs, which tearDown checks before destroying anything.
     */
    private ActivityController<AppActivity> game;

    @Before
    public void setUp() {
        // 别的测试可能留下已初始化的 GME
        GmeInitCommandIn.uninit();
        // The SDK is reset directly as well, because GmeInitCommandIn.uninit skips the SDK Uninit
        // when no screen is open, as the second test shows.
        ITMGContext.GetInstance(null).Uninit();
    }

    @After
    public void tearDown() {
        if (game != null) {
            game.pause().stop().destroy();
        }
    }

    private void openGame() {
        // setup drives the activity through create, start and resume, so commands find a live
        // screen.
        game = Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** 脚本发一条请求；之前到达脚本的内容先清掉，回复只看这一条的 */
    private static void ask(String method, String params) {
        Script.clear();
        Script.request(method, params);
    }

    /**
     * The full response is passed as the assertion message, so a wrong code shows the whole reply;
     * the response is returned for further checks on its params.
     */
    private static JSONObject answer(int code) {
        JSONObject response = Script.lastResponse();
        // optInt gives 0 when code is missing, so a reply without a code fails for both 200 and
        // 100.
        assertEquals(response.toString(), code, response.optInt("code"));
        return response;
    }

    /** 原生发给脚本的 code 类 GME 事件的数据 */
    private static List<JSONObject> events(String code) throws Exception {
        // Walks every request native code has sent to the script since the last clear and keeps
        // only gmeEvent requests of the given code; the event data is itself a JSON string inside
        // params, so it is parsed a second time.
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject request : Script.requests()) {
            JSONObject params = request.getJSONObject("params");
            if ("gmeEvent".equals(request.getString("methodName")) && code.equals(params.getString("code"))) {
                data.add(new JSONObject(params.getString("data")));
            }
        }
        return data;
    }

    @Test
    public void initOnGameScreenOnlyOnceAndUninitWhenScreenEnds() throws Exception {
        ask("gmeInit", INIT);
        // Without any activity, init is refused with code 100 before the SDK is touched.
        assertEquals("Activity is null", answer(100).optString("message"));

        openGame();
        ask("gmeInit", INIT);
        // The first init on a screen carries no alreadyInitialized flag, while a repeat init
        // reports it as true instead of initializing again.
        assertFalse(answer(200).getJSONObject("params").has("alreadyInitialized"));
        ask("gmeInit", INIT);
        assertTrue(answer(200).getJSONObject("params").getBoolean("alreadyInitialized"));

        // 游戏页面结束后 GME 已反初始化：音频控制拒绝操作，再次 gmeInit 重新 Init
        game.pause().stop().destroy();
        openGame();
        ask("gmeEnableMic", "{\"enable\":true}");
        // The mic command relays the SDK's failure code as it is; its failure shows the SDK was
        // uninitialized when the previous screen ended.
        assertEquals("EnableMic failed with code: 1101", answer(100).optString("message"));
        ask("gmeInit", INIT);
        // After that uninit a fresh gmeInit initializes again, so the flag is absent.
        assertFalse(answer(200).getJSONObject("params").has("alreadyInitialized"));
    }

    @Test
    public void initAfterUninitWithoutScreenStillPollsEvents() throws Exception {
        // 没有界面时 uninit 跳过了 SDK 的 Uninit：SDK 仍已初始化，gmeInit 答复已初始化，进房结果仍经轮询到达
        ITMGContext.GetInstance(null).Init("1400", "u1");
        // Called while no activity exists, which leaves the SDK initialized.
        GmeInitCommandIn.uninit();
        openGame();
        ask("gmeInit", INIT);
        assertTrue(answer(200).getJSONObject("params").getBoolean("alreadyInitialized"));
        ask("gmeEnterRoom", "{\"roomId\":\"r9\",\"authBuffer\":\"sig\"}");
        // The room reply still arrives, which shows polling runs even when init was answered as
        // already done.
        assertEquals("r9", answer(200).getJSONObject("params").getString("roomId"));
    }

    @Test
    public void enterRoomAnsweredByPolledEventAndExitRoomByItsEvent() throws Exception {
        openGame();
        ask("gmeInit", INIT);
        // An authBuffer of only spaces counts as empty and is rejected with code 100.
        ask("gmeEnterRoom", "{\"roomId\":\"r9\",\"authBuffer\":\"  \"}");
        assertEquals("Invalid or empty authBuffer", answer(100).optString("message"));

        // The enter-room reply is produced from the polled SDK event, so it carries both result
        // and roomId; the same event is also forwarded as LOCAL_JOIN with result 0.
        ask("gmeEnterRoom", "{\"roomId\":\"r9\",\"roomType\":2,\"authBuffer\":\"sig\"}");
        JSONObject params = answer(200).getJSONObject("params");
        assertEquals("success", params.getString("result"));
        assertEquals("r9", params.getString("roomId"));
        assertEquals(0, events("LOCAL_JOIN").get(0).getInt("result"));

        // 远端用户进房与音量经轮询到达脚本；远端退房（event_id 2）不转发
        ITMGContext sdk = ITMGContext.GetInstance(game.get());
        sdk.SimulateUserUpdate(1, "u2");
        sdk.SimulateUserUpdate(2, "u3");
        sdk.SimulateUserVolumes(Collections.singletonMap("u2", 30));
        // 300 ms of idling lets the polling loop pick up and forward the simulated events.
        Script.idle(300);
        List<JSONObject> joined = events("REMOTE_USER_JOIN");
        // Of the two simulated updates, exactly one join reaches the script, and its first listed
        // user is u2.
        assertEquals(1, joined.size());
        assertEquals("u2", joined.get(0).getJSONArray("user_list").get(0));
        assertEquals(30, events("REMOTE_AUDIO_VOLUME_UPDATE").get(0).getJSONObject("userVolumes").getInt("u2"));

        // 退房由 SDK 的退房事件回答，不等 5 秒超时
        ask("gmeExitRoom", "{}");
        params = answer(200).getJSONObject("params");
        assertEquals("success", params.getString("result"));
        // The absence of a timeout key shows the reply was driven by the exit event and not by the
        // fallback.
        assertFalse(params.has("timeout"));
    }

    @Test
    public void audioCommandsAnswerWhatTheAudioControlReturns() throws Exception {
        openGame();
        ask("gmeInit", INIT);
        // The audio control rejects a negative volume, and its failure code is relayed in the
        // message.
        ask("gmeSetMicVolume", "{\"volume\":-1}");
        assertEquals("SetMicVolume failed with code: 1004", answer(100).optString("message"));
        ask("gmeSetMicVolume", "{\"volume\":60}");
        assertEquals(60, answer(200).getJSONObject("params").getInt("volume"));
        ask("gmeEnableMic", "{\"enable\":true}");
        assertTrue(answer(200).getJSONObject("params").getBoolean("enabled"));
        ask("gmeGetMicVolume", "{}");
        // Reading the volume returns the 60 set earlier, so the get command reads from the same
        // audio control.
        assertEquals(60, answer(200).getJSONObject("params").getInt("volume"));
        ask("gmeEnableSpeaker", "{\"enable\":false}");
        assertFalse(answer(200).getJSONObject("params").getBoolean("enabled"));
        ask("gmeMuteRemoteAudio", "{\"openId\":\"u2\",\"mute\":true}");
        JSONObject params = answer(200).getJSONObject("params");
        assertEquals("u2", params.getString("openId"));
        assertTrue(params.getBoolean("muted"));
        // Without openId the mute call fails inside the audio control, and its code is reported
        // with a 100 reply.
        ask("gmeMuteRemoteAudio", "{\"mute\":false}");
        assertEquals("MuteRemoteAudio failed with code: 1004", answer(100).optString("message"));
    }
}

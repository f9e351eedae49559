/*
 * Robolectric tests that send account requests through ApiHelper to a local GameServer and then
 * inspect what arrived: the signature check, the common fields and the auth header. A helper
 * blocks until the observer reports and turns the two callback paths into one return value, so
 * each test asserts on a BaseResponse or a ResponseThrowable. A second test switches the host type
 * to show that okhttp logging follows it.
 */
package com.talvavia.network;

import android.os.Looper;

import com.talvavia.network.base.ApiHelper;
import com.talvavia.network.beans.BaseResponse;
import com.talvavia.network.errorhandler.ResponseThrowable;
import com.talvavia.network.observer.BaseObserver;

import org.cocos2dx.javascript.GlobalConfig;
import org.cocos2dx.javascript.Script;
import org.cocos2dx.javascript.base.UserInfoProvider;
import org.cocos2dx.javascript.jsb.bean.UserInfo;
import org.cocos2dx.javascript.network.BCNetWorkApi;
import org.cocos2dx.javascript.server.GameServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import io.reactivex.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * 网络层：拦截器加的签名与公共字段，服务端的业务码决定 BaseObserver 收到成功还是失败
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {

    private GameServer server;

    @Before
    public void setUp() {
        server = GameServer.start();
        UserInfo user = new UserInfo();
        user.token = "tk-net";
        // The server later reports this token as the authorization header.
        UserInfoProvider.getInst().put(user);
    }

    /** 发出请求并等到 BaseObserver 收到结果：成功为 BaseResponse，失败为 ResponseThrowable */
    private static <T> Object call(Observable<T> observable) {
        // A one-slot array lets the anonymous observer hand back its result, since a captured
        // local must be effectively final.
        final Object[] result = new Object[1];
        ApiHelper.request(observable, new BaseObserver<T>() {
            @Override
            public void onSuccess(T t) {
                // Success must be delivered on the main thread.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                result[0] = t;
            }

            @Override
            public void onFailure(ResponseThrowable e) {
                result[0] = e;
            }
        });
        // Polls up to 100 rounds of Script.idle(100) until either callback fills the slot. A
        // success carrying null would look like no result and fail the check below.
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Script.idle(100);
        }
        assertNotNull("没有收到结果", result[0]);
        return result[0];
    }

    @Test
    public void accountCallIsSignedAndServerCodeDecidesSuccessOrFailure() {
        BaseResponse<?> ok = (BaseResponse<?>) call(BCNetWorkApi.getAccountService().sendVerifyCode("13800001111"));
        assertEquals(200, ok.code);
        assertTrue(ok.isSuccessful());
        GameServer.Request request = server.lastRequest("/login/get_captcha");
        assertEquals(Boolean.TRUE, request.signValid);
        assertEquals("android", request.field("platform"));
        assertEquals("1.0.0", request.field("game_version"));
        assertEquals("13800001111", request.field("phone"));
        assertEquals("tk-net", request.header("authorization"));
        assertNotNull(server.lastCaptcha("13800001111"));

        // An invalid phone gets a business error code, which BaseObserver reports through
        // onFailure with the server's message.
        ResponseThrowable failed = (ResponseThrowable) call(BCNetWorkApi.getAccountService().sendVerifyCode("12"));
        assertEquals(400, failed.errorCode);
        assertEquals("手机号格式错误", failed.getMessage());
    }

    @Test
    public void requestsAreLoggedOnlyForTheDebugHost() {
        GlobalConfig.setHostType(GlobalConfig.HOST_TYPE_RELEASE);
        call(BCNetWorkApi.getAccountService().sendVerifyCode("13800001111"));
        assertTrue(ShadowLog.getLogsForTag("okhttp_log").isEmpty());
        // The non-release type "test" turns logging on; finally puts release back so later tests
        // start without logging.
        GlobalConfig.setHostType("test");
        try {
            call(BCNetWorkApi.getAccountService().sendVerifyCode("13800001111"));
            assertFalse(ShadowLog.getLogsForTag("okhttp_log").isEmpty());
        } finally {
            GlobalConfig.setHostType(GlobalConfig.HOST_TYPE_RELEASE);
        }
    }
}

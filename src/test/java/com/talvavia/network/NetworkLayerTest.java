package com.talvavia.network;

import android.os.Looper;

import com.talvavia.network.base.ApiHelper;
import com.talvavia.network.beans.BaseResponse;
import com.talvavia.network.errorhandler.ERROR;
import com.talvavia.network.errorhandler.ResponseThrowable;
import com.talvavia.network.observer.BaseObserver;

import org.cocos2dx.javascript.Script;
import org.cocos2dx.javascript.base.UserInfoProvider;
import org.cocos2dx.javascript.jsb.bean.UserInfo;
import org.cocos2dx.javascript.network.BCNetWorkApi;
import org.cocos2dx.javascript.server.GameServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * 网络层：拦截器加的签名与公共字段，业务码与各类失败到达 BaseObserver
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {

    /** 测试用的接口：整个地址由调用方给出，走 BCNetWorkApi 的同一套客户端与拦截器 */
    public interface Probe {
        @GET
        Observable<BaseResponse<Object>> get(@Url String url);
    }

    private GameServer server;

    @Before
    public void setUp() {
        server = GameServer.start();
        UserInfo user = new UserInfo();
        user.token = "tk-net";
        UserInfoProvider.getInst().put(user);
    }

    /** 发出请求并等到 BaseObserver 收到结果：成功为 BaseResponse，失败为 ResponseThrowable */
    private static <T> Object call(Observable<T> observable) {
        final Object[] result = new Object[1];
        ApiHelper.request(observable, new BaseObserver<T>() {
            @Override
            public void onSuccess(T t) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                result[0] = t;
            }

            @Override
            public void onFailure(ResponseThrowable e) {
                result[0] = e;
            }
        });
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
        GameServer.Request request = server.lastRequest("/login/get_captcha");
        assertEquals(Boolean.TRUE, request.signValid);
        assertEquals("android", request.field("platform"));
        assertEquals("1.0.0", request.field("game_version"));
        assertEquals("13800001111", request.field("phone"));
        assertEquals("tk-net", request.header("authorization"));
        assertNotNull(server.lastCaptcha("13800001111"));

        ResponseThrowable failed = (ResponseThrowable) call(BCNetWorkApi.getAccountService().sendVerifyCode("12"));
        assertEquals(400, failed.errorCode);
        assertEquals("手机号格式错误", failed.getMessage());
    }

    @Test
    public void networkHttpAndParseFailuresGetTheirErrorCodes() throws Exception {
        Probe probe = BCNetWorkApi.getInstance().getService(Probe.class);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        ResponseThrowable e = (ResponseThrowable) call(probe.get("http://127.0.0.1:" + closedPort + "/x"));
        assertEquals(ERROR.NETWORK_ERROR, e.errorCode);

        e = (ResponseThrowable) call(probe.get(server.url("no/such/path")));
        assertEquals(ERROR.HTTP_ERROR, e.errorCode);

        server.putFile("not-json.txt", "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
        e = (ResponseThrowable) call(probe.get(server.fileUrl("not-json.txt")));
        assertEquals(ERROR.PARSE_ERROR, e.errorCode);
    }
}

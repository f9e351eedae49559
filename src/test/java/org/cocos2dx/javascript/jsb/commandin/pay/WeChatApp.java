/*
 * Replaces WxSNS's private api field with a dynamic proxy around the IWXAPI it held. Payment code
 * then sees WeChat as installed, and its sendReq calls are recorded in sent instead of being
 * dispatched; every other call goes to the original. Each install must be paired with uninstall,
 * which writes the original back.
 */
package org.cocos2dx.javascript.jsb.commandin.pay;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.cocos2dx.javascript.jsb.commandin.login.wx.WxSNS;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * 测试专用：让 WxSNS 以为装了微信，记下交给微信的请求；其余调用交给原来的 IWXAPI。
 */
public final class WeChatApp implements InvocationHandler {

    /**
     * Filled in call order; tests poll its size to know a request was sent.
     */
    public final List<BaseReq> sent = new ArrayList<>();
    private final IWXAPI real;

    private WeChatApp(IWXAPI real) {
        this.real = real;
    }

    public static WeChatApp install() throws Exception {
        WeChatApp app = new WeChatApp(WxSNS.getInstance().getApi());
        setApi((IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, app));
        return app;
    }

    public void uninstall() throws Exception {
        setApi(real);
    }

    private static void setApi(IWXAPI api) throws Exception {
        // Reflection is needed because the field is private; the name "api" must match WxSNS.
        Field field = WxSNS.class.getDeclaredField("api");
        field.setAccessible(true);
        field.set(WxSNS.getInstance(), api);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("isWXAppInstalled".equals(method.getName())) {
            return true;
        }
        if ("sendReq".equals(method.getName())) {
            sent.add((BaseReq) args[0]);
            return true;
        }
        // Passes the same arguments on, so all other calls behave as the original api does.
        return method.invoke(real, args);
    }
}

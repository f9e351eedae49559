/*
 * Holds the environment chosen from JavaScript. setHostType updates hostType together with the API
 * host and the mini program type, and other code reads these from the public static fields.
 */
package org.cocos2dx.javascript;

import com.talvavia.network.base.INetWorkConfig;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

/**
 * 全局环境配置：接口域名与微信小程序版本
 */
public class GlobalConfig {

    public static final String HOST_TYPE_RELEASE = "release";

    /**
     * JS 侧传入的域名类型，默认正式环境
     */
    private static String hostType = HOST_TYPE_RELEASE;

    /**
     * 接口域名，BCNetWorkConfig 每次读取
     */
    public static INetWorkConfig.Host host = INetWorkConfig.Host.RELEASE;

    /**
     * 分享小程序的版本 正式版:0，测试版:1，体验版:2
     */
    public static int miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;

    public static String getHostType() {
        return hostType;
    }

    /**
     * release 走正式域名与正式版小程序，其余类型走测试域名与体验版小程序
     */
    public static void setHostType(String type) {
        hostType = type;
        // Calling equals on the constant means a null type selects the debug branch instead of
        // throwing; for example, "test" gives Host.DEBUG and the preview program type.
        if (HOST_TYPE_RELEASE.equals(type)) {
            host = INetWorkConfig.Host.RELEASE;
            miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        } else {
            host = INetWorkConfig.Host.DEBUG;
            miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW;
        }
    }
}

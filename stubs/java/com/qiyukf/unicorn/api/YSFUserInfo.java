// 替身（stand-in）：网易七鱼客服 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.qiyukf.unicorn.api;

/**
 * 访客用户信息
 */
public class YSFUserInfo {
    /**
     * 用户唯一 id
     */
    public String userId;
    /**
     * 自定义信息项（JSON 数组文本）
     */
    public String data;
}

// 替身（stand-in）：网易七鱼客服 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.qiyukf.unicorn.api;

/**
 * 咨询来源：打开客服会话时带上的来源页和分流设置
 */
public class ConsultSource {
    public final String uri;
    public final String title;
    public final String custom;
    /**
     * 客服分组 id
     */
    public long groupId;
    /**
     * 机器人 id
     */
    public long robotId;

    public ConsultSource(String uri, String title, String custom) {
        this.uri = uri;
        this.title = title;
        this.custom = custom;
    }
}

// 替身（stand-in）：网易七鱼客服 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.qiyukf.unicorn.api;

/**
 * 客服 SDK 配置项（本工程使用默认配置）
 */
public class YSFOptions {
}

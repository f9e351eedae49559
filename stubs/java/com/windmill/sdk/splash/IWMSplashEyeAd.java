// 替身（stand-in）：Sigmob/WindMill 广告 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.windmill.sdk.splash;

/**
 * 开屏点睛广告（替身不提供，onSplashClosed 里总是 null）
 */
public interface IWMSplashEyeAd {
}

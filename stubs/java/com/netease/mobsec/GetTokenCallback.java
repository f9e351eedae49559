// 替身（stand-in）：网易易盾 MobSec 安全 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.netease.mobsec;

public interface GetTokenCallback {
    void onResult(int code, String msg, String token);
}

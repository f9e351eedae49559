// 替身（stand-in）：网易七鱼客服 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.qiyukf.nimlib.sdk;

/**
 * 异步请求结果回调
 */
public interface RequestCallback<T> {
    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}

// 替身（stand-in）：QQ 互联 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.tencent.tauth;

/**
 * 登录/分享结果回调
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}

// 替身（stand-in）：Matisse 的“不可选原因”，过滤器拒绝某个文件时返回它。
package com.zhihu.matisse.internal.entity;

/**
 * Message only; Matisse's class also carries a title and a display form.
 */
public class IncapableCause {

    private final String mMessage;

    public IncapableCause(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}

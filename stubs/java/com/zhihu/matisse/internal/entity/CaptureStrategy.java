// 替身（stand-in）：Matisse 的拍照存储策略，供本工程在 JVM/Robolectric 下运行。
package com.zhihu.matisse.internal.entity;

/**
 * 拍照文件的存放方式：isPublic 表示存到公共目录，authority 为 FileProvider 的授权名。
 */
public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
